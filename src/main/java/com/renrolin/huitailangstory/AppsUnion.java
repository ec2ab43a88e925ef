package com.renrolin.huitailangstory;

import android.app.Activity;

/**
 * The apps page opened by the bird button of the category, favourite, search and setting screens.
 */
public class AppsUnion extends Activity {
}
