/*
 * Error payload from a JSON response, holding a Code and a Message; parseJson reads it and toJson
 * writes it back. parseJson returns null unless the text contains both key names, parses as a JSON
 * object with exactly two entries, and yields at least one non-null value.
 */
package com.renrolin.huitailangstory.model;

import com.renrolin.huitailangstory.util.Utility;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ResponseError extends BaseEntity implements Serializable {

    public Integer Code;
    public String Message;

    public static ResponseError parseJson(String jsonString) {
        ResponseError entity = null;
        // A cheap text check before parsing; it only looks for the two substrings, which may
        // appear anywhere after the first character.
        if ((jsonString != null) && (jsonString.indexOf("Code") > 0) && (jsonString.indexOf("Message") > 0)) {
            JSONParser jp = new JSONParser();
            try {
                JSONObject result = (JSONObject) jp.parse(jsonString);
                // An error response holds exactly the two keys Code and Message
                if (result.size() != 2) {
                    return entity;
                }
                entity = new ResponseError();
                // Goes through toString(), so both the number 404 and the string "404" give 404.
                entity.Code = BaseEntity.parseInt(result.get("Code"));
                entity.Message = (String) result.get("Message");

                if (entity.Code == null && entity.Message == null) {
                    return null;
                }
            } catch (ParseException e) {
                Utility.printStackTrace(e);
            }
        }
        return entity;
    }

    public String toJson() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("Code", this.Code);
        data.put("Message", this.Message);
        // A null field is written as JSON null.
        return JSONObject.toJSONString(data);
    }

    @Override
    public String toString() {
        return toJson();
    }

}
