/*
 * Holds a tag list for Gson: a tags array whose entries carry tag_id and tag_name, read through
 * getId and getName.
 */
package com.galsario.fulong.json;

import java.util.List;

public class FulongTagsJson
{

    private List<FulongTagJson> tags;

    public List<FulongTagJson> getTags() {
        return tags;
    }

    public class FulongTagJson {

        private Integer tag_id;

        private String tag_name;

        public String getName() {
            return tag_name;
        }

        public Integer getId() {
            return tag_id;
        }
    }
}
