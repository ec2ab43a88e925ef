/*
 * Ordered list of MediaEntity items with a selection cursor and loop and random play modes. The
 * selected field is -1 when nothing is chosen, and getSelectedIndex moves it to 0 as soon as items
 * exist. selectNext steps forward, wrapping only in loop mode, or draws a different random index;
 * selectPrev wraps to the last item. remove shifts the cursor so it keeps pointing at the same
 * item where possible, and selectOrAdd looks for a matching id before appending.
 */
package com.renrolin.huitailangstory.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class Playlist implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean loopPlay = false;
    private boolean randomPlay = false;
    private int selected = -1;
    private List<MediaEntity> playlist;

    public Playlist() {
        this.playlist = new ArrayList<MediaEntity>();
    }

    /**
     * The list field starts as null in a new object, so a new ArrayList is made and the items are
     * added into it; later additions to inList itself do not reach this playlist.
     */
    public Playlist(final List<MediaEntity> inList) {
        Iterator<MediaEntity> iterator = inList.iterator();
        if (this.playlist == null) {
            this.playlist = new ArrayList<MediaEntity>();
        } else {
            this.playlist.clear();
        }
        while (iterator.hasNext()) {
            MediaEntity entity = iterator.next();
            this.playlist.add(entity);
        }
    }

    public void addPlayMedia(final MediaEntity media) {
        this.playlist.add(media);
    }

    public void addPlayMediaList(final List<MediaEntity> mediaList) {
        this.playlist.addAll(mediaList);
    }

    /**
     * Returns the backing list itself, so edits made through it skip the cursor adjustment that
     * remove performs.
     */
    public List<MediaEntity> getAllTracks() {
        return this.playlist;
    }

    /**
     * With selected -1 and three items this returns 0; with an empty list it returns -1.
     */
    public int getSelectedIndex() {
        if (this.isEmpty()) {
            this.selected = -1;
        }
        if ((this.selected == -1) && !this.isEmpty()) {
            this.selected = 0;
        }
        return this.selected;
    }

    /**
     * Without loop play, selectNext can push the index to size(), so this bound check returns null
     * once playback runs past the end.
     */
    public MediaEntity getSelectedTrack() {
        return (this.isEmpty() || this.getSelectedIndex() >= this.size()) ? null : this.playlist.get(this.getSelectedIndex());
    }

    public MediaEntity getTrack(final int index) {
        return this.playlist.get(index);
    }

    public boolean isEmpty() {
        return this.playlist.size() == 0;
    }

    public boolean isLoopPlay() {
        return this.loopPlay;
    }

    public boolean isRandomPlay() {
        return this.randomPlay;
    }

    public void remove(final int index) {
        if (this.playlist != null && index < this.playlist.size() && index >= 0) {

            // With selected 3, removing index 1 makes it 2, which is still the same item; removing
            // the selected item moves the cursor to the one before it.
            if (this.selected >= index) {
                this.selected--;
            }
            this.playlist.remove(index);
        }
    }

    public void select(final int index) {
        if (!this.isEmpty() && (index >= 0) && (index < this.playlist.size())) {
            this.selected = index;
        }
    }

    public void selectNext() {
        if (!this.isEmpty()) {
            if (!this.isRandomPlay()) {
                this.selected++;
                if (this.isLoopPlay()) {
                    // With three items, index 2 advances to 3, and 3 % 3 wraps it back to 0.
                    this.selected = this.selected % this.playlist.size();
                }
            } else {
                // A single track has no other track to pick
                if (this.size() < 2) {
                    this.selected = 0;
                    return;
                }
                // Pick a random track other than the current one
                final Random rnd = new Random();
                int index = rnd.nextInt(this.size());
                while (index == this.selected) {
                    index = rnd.nextInt(this.size());
                }
                this.selected = index;
            }
        }
    }

    public void selectOrAdd(MediaEntity media) {
        for (int i = 0; i < this.playlist.size(); i++) {
            // Items match by id rather than by object identity, so a new object with an existing
            // id selects that entry instead of being added.
            if (this.playlist.get(i).id == media.id) {
                select(i);
                return;
            }
        }
        addPlayMedia(media);
        // The appended item is now last, so size() - 1 is its index.
        select(this.playlist.size() - 1);
    }

    public void selectPrev() {
        if (!this.isEmpty()) {
            this.selected--;
            // Wraps whether or not loop play is on: from 0 with four items it goes to 3, and from
            // -1 it also lands on the last item.
            if (this.selected < 0) {
                this.selected = this.playlist.size() - 1;
            }
        }
    }

    public void setLoopPlay(boolean loopQueue) {
        this.loopPlay = loopQueue;
    }

    public void setRandomPlay(boolean randomPlay) {
        this.randomPlay = randomPlay;
    }

    public int size() {
        return this.playlist == null ? 0 : this.playlist.size();
    }

}
