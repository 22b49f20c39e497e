package com.drabelia.android.model;

import com.google.gson.annotations.Expose;

/**
 * Body that declines a job with a canned response as the reason:
 * {"job": {"confirmation": "declined", "canned_response_id": id}}.
 */
public class DeclineWithResponse {

    public static class Decline {
        @Expose
        public String confirmation = "declined";

        @Expose
        public Long canned_response_id;
    }

    @Expose
    public Decline job = new Decline();

    public DeclineWithResponse(Long cannedResponseId) {
        job.canned_response_id = cannedResponseId;
    }
}
