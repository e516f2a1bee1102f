package com.galsario.fulong.task;

import com.galsario.fulong.ApiConfig;
import com.galsario.fulong.api.ApiRequest;
import com.galsario.fulong.api.request.NoteSrsRequest;

/**
 * Sets the note on a computer.
 */
public class UpdateNoteTask extends FulongTask {
    private final String id;
    private final String note;

    public UpdateNoteTask(ApiConfig config, String id, String note) {
        super(config);
        this.id = id;
        this.note = note;
    }

    @Override
    protected ApiRequest createRequest() {
        return new NoteSrsRequest(getConfig(), id, note);
    }
}
