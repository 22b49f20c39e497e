/*
 * Declares the REST calls the app makes, as a Retrofit 1 interface that the Retrofit runtime turns
 * into a working client. Methods that return a value run synchronously: a typed return such as
 * UserSession or List is parsed from the body by the converter, while Response hands back the raw
 * status, headers and body for the caller to read. Methods that return void and take a Callback
 * run asynchronously and report through that callback. Most calls add the session as a
 * user_credentials query parameter; the session calls, telemetry and the attachment upload do not.
 */
package com.drabelia.android.network.rest;

import androidx.annotation.Nullable;

import com.drabelia.android.model.AssetSearchResult;
import com.drabelia.android.model.CustomerSearchResult;
import com.drabelia.android.model.DeclineWithResponse;
import com.drabelia.android.model.EmailUpdate;
import com.drabelia.android.model.MessageThreadHeader;
import com.drabelia.android.model.MessagingThread;
import com.drabelia.android.model.Octane2;
import com.drabelia.android.model.PaginatedPricebook;
import com.drabelia.android.model.Pricebook;
import com.drabelia.android.model.StepCompletion;
import com.drabelia.android.model.UserSession;
import com.drabelia.android.model.wrapper.IdResponse;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.Streaming;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedFile;
import retrofit.mime.TypedOutput;

/**
 * RetroFit interface containing all vwork API endpoints
 */
public interface VworkService {
    /**
     * Allowed values for the size path segment of getAttachment.
     */
    String ATTACHMENT_THUMBNAIL = "thumbnail";
    String ATTACHMENT_LARGE = "large";
    String ATTACHMENT_ORIGINAL = "original";

    /**
     * Same endpoint as postUserSession, but the body is parsed into a UserSession instead of
     * returned raw. Neither sends user_credentials, because this call is what creates the session.
     */
    @POST("/mobile/v4/user_session.json")
    UserSession postUserSessionOld(@Body Map<String, Object> params);

    @POST("/mobile/v4/user_session.json")
    Response postUserSession(@Body Map<String, Object> map);

    @GET("/mobile/v4/user_session.json")
    Response getUserSession(@Query("user_credentials") String creds);

    @Streaming
    @GET("/mobile/v4/customers.json")
    Response getCustomers(@Query("user_credentials") String creds);

    @GET("/mobile/v4/assets.json")
    Response getAssets(@Query("user_credentials") String creds);

    @GET("/mobile/v4/pricebooks.json")
    List<Pricebook> getPricebooks(@Query("user_credentials") String creds);

    /**
     * Fetches one page of a pricebook's items. The overload below makes the same request
     * asynchronously.
     */
    @GET("/mobile/v4/pricebooks/{id}/paginated.json")
    PaginatedPricebook getPricebookItemPage(@Path("id") Long id, @Query("page") Long page, @Query("user_credentials") String creds);

    @GET("/mobile/v4/pricebooks/{id}/paginated.json")
    void getPricebookItemPage(@Path("id") Long id, @Query("page") Long page, @Query("user_credentials") String creds, Callback<PaginatedPricebook> callback);

    /**
     * Retrofit 1 drops null query values, so a null changedSince sends no changed_since parameter
     * at all. The body is streamed, not buffered.
     */
    @Streaming
    @GET("/mobile/v4/pricebooks/{id}.json")
    Response streamPricebook(@Path("id") Long id, @Query("changed_since") String changedSince, @Query("user_credentials") String creds);

    @GET("/mobile/v4/hazards.json")
    Response getHazards(@Query("user_credentials") String creds);

    @GET("/mobile/v4/jobs.json")
    Response getJobs(@Query("user_credentials") String creds);

    @GET("/mobile/v4/jobs/{id}.json")
    Response getJob(@Path("id") Long id, @Query("user_credentials") String creds);

    /**
     * Asks for PDF content and streams it, so a large invoice is never held whole in memory. The
     * caller reads and closes the body.
     */
    @GET("/mobile/v4/jobs/{id}/invoice.pdf")
    @Headers("Accept: application/pdf")
    @Streaming
    Response getPdfInvoice(@Path("id") Long id, @Query("user_credentials") String creds);

    @GET("/mobile/v4/jobs/{id}/pdf_receipt.pdf")
    @Headers("Accept: application/pdf")
    @Streaming
    Response getPdfReceipt(@Path("id") Long id, @Query("user_credentials") String creds);

    /**
     * Uses the 3.0 path family and a String id, unlike the v4 job calls.
     */
    @PUT("/mobile/3.0/devices/{id}.json")
    Response putDevice(@Path("id") String id, @Body Map fieldMap, @Query("user_credentials") String creds);


    /**
     * Sends a free-form Map body. The overload below hits the same URL with a typed
     * DeclineWithResponse that the converter serializes instead.
     */
    @Headers("Accept: application/json")
    @PUT("/mobile/v4/jobs/{id}.json")
    Response putAcceptDeclineJob(@Path("id") Long id, @Body Map fieldMap, @Query("user_credentials") String creds);

    @Headers("Accept: application/json")
    @PUT("/mobile/v4/jobs/{id}.json")
    Response putAcceptDeclineJobWithCannedResponse(@Path("id") Long id, @Body DeclineWithResponse declineResponse, @Query("user_credentials") String creds);

    /**
     * This path has no .json suffix, so the Accept header is what asks for a JSON reply.
     */
    @Headers("Accept: application/json")
    @PUT("/mobile/v4/jobs/{id}")
    Response putReassignJob(@Path("id") Long id, @Body Map fieldMap, @Query("user_credentials") String creds);

    /**
     * Sends the StepCompletion body to a 3.0 endpoint. putUncompleteStep takes the same body type
     * to reverse the step.
     */
    @PUT("/mobile/3.0/jobs/{id}/complete_step.json")
    Response putCompleteStep(@Path("id") Long id, @Body StepCompletion stepCompletion, @Query("user_credentials") String creds);

    @PUT("/mobile/3.0/jobs/{id}/un_complete_step.json")
    Response putUncompleteStep(@Path("id") Long id, @Body StepCompletion stepCompletion, @Query("user_credentials") String creds);

    @PUT("/mobile/v4/jobs/{id}/invoice.json")
    Response putInvoice(@Path("id") Long id, @Body Map fieldMap, @Query("user_credentials") String creds);

    @PUT("/mobile/v4/jobs/{id}/invoice/email.json")
    Response putEmailJobInvoice(@Path("id") Long id, @Body EmailUpdate emailUpdate, @Query("user_credentials") String creds);

    /**
     * Multipart upload of an image custom field. The bracketed part names are form keys for one
     * entry in the job's custom_fields_attributes array. The data part is sent with the
     * TypedFile's file name and mime type.
     */
    @Multipart
    @PUT("/mobile/v4/jobs/{id}.json")
    Response putImageCustomFieldWithoutLocation(@Path("id") Long jobId, @Part("job[custom_fields_attributes][][data]") TypedFile typedFile, @Part("job[custom_fields_attributes][][id]") Long fieldId,@Part("job[custom_fields_attributes][][label]") String label, @Query("user_credentials") String creds);

    /**
     * Same upload as above with four extra location parts: time, accuracy, latitude and longitude
     * of the capture.
     */
    @Multipart
    @PUT("/mobile/v4/jobs/{id}.json")
    Response putImageCustomFieldWithLocation(@Path("id") Long jobId, @Part("job[custom_fields_attributes][][data]") TypedFile typedFile, @Part("job[custom_fields_attributes][][id]") Long fieldId,@Part("job[custom_fields_attributes][][label]") String label,@Part("job[custom_fields_attributes][][mobile_effective_at]") String effectiveAt, @Part("job[custom_fields_attributes][][mobile_accuracy]") Double mobileAccuracy, @Part("job[custom_fields_attributes][][mobile_lat]") Double mobileLatitude, @Part("job[custom_fields_attributes][][mobile_lng]") Double mobileLongitude, @Query("user_credentials") String creds);

    /**
     * putJobUpdate, putCustomFieldUpdate and putHazardSignatureUpdate all PUT a Map to this same
     * job URL. They differ only in name, so the Map's keys decide what changes.
     */
    @PUT("/mobile/v4/jobs/{id}.json")
    Response putJobUpdate(@Path("id") Long id, @Body Map fieldMap, @Query("user_credentials") String creds);

    @PUT("/mobile/v4/jobs/{id}.json")
    Response putCustomFieldUpdate(@Path("id") Long id, @Body Map fieldMap, @Query("user_credentials") String creds);

    /**
     * Like the job image upload, but nested one level deeper. The uuid part picks the hazard whose
     * custom field receives the file.
     */
    @Multipart
    @PUT("/mobile/v4/jobs/{id}.json")
    Response putHazardImageCustomFieldWithoutLocation(@Path("id") Long jobId, @Part("job[hazards_attributes][][uuid]") String hazardUuid, @Part("job[hazards_attributes][][custom_fields_attributes][][data]") TypedFile typedFile,
                                                      @Part("job[hazards_attributes][][custom_fields_attributes][][id]") Long fieldId, @Part("job[hazards_attributes][][custom_fields_attributes][][label]") String label,
                                                      @Query("user_credentials") String creds);

    /**
     * Hazard image upload with the same four location parts as putImageCustomFieldWithLocation.
     */
    @Multipart
    @PUT("/mobile/v4/jobs/{id}.json")
    Response putHazardImageCustomFieldWithLocation(@Path("id") Long jobId, @Part("job[hazards_attributes][][uuid]") String hazardUuid, @Part("job[hazards_attributes][][custom_fields_attributes][][data]") TypedFile typedFile,
                                                   @Part("job[hazards_attributes][][custom_fields_attributes][][id]") Long fieldId, @Part("job[hazards_attributes][][custom_fields_attributes][][label]") String label,
                                                   @Part("job[hazards_attributes][][custom_fields_attributes][][mobile_effective_at]") String effectiveAt, @Part("job[hazards_attributes][][custom_fields_attributes][][mobile_accuracy]") Double mobileAccuracy,
                                                   @Part("job[hazards_attributes][][custom_fields_attributes][][mobile_lat]") Double mobileLatitude, @Part("job[hazards_attributes][][custom_fields_attributes][][mobile_lng]") Double mobileLongitude,
                                                   @Query("user_credentials") String creds);

    @PUT("/mobile/v4/jobs/{id}.json")
    Response putHazardSignatureUpdate(@Path("id") Long id, @Body Map fieldMap, @Query("user_credentials") String creds);

    /**
     * Unlike the invoice email call, this path has no .json suffix and no Accept header.
     */
    @PUT("/mobile/v4/jobs/{id}/email_receipt")
    Response putEmailJobStatusReport(@Path("id") Long id, @Body EmailUpdate emailReceipt, @Query("user_credentials") String creds);

    @GET("/mobile/v4/shifts.json")
    Response getShiftState(@Query("user_credentials") String creds);

    /**
     * Reads and changes the shift state through the same URL: GET reads it, POST sends a Map body.
     */
    @POST("/mobile/v4/shifts.json")
    Response postShiftUpdate(@Body Map<String, Object> body, @Query("user_credentials") String creds);

    /**
     * The TypedByteArray is sent as the raw body, and its mime type becomes the request
     * Content-Type.
     */
    @POST("/mobile/v4/jobs.json")
    Response postNewJob(@Body TypedByteArray pdfByteArray, @Query("user_credentials") String creds);

    /**
     * The data part is a TypedOutput, so a PodFile can be passed. Its fileName ends up in the
     * part's Content-Disposition header.
     */
    @Headers("Accept: application/json")
    @Multipart
    @POST("/mobile/v4/jobs/{id}/proof_of_delivery")
    Response postPod(@Path("id") Long id, @Part("proof_of_delivery[data]") TypedOutput proofOfDeliveryData, @Part("proof_of_delivery[signed_at]") String signedAt, @Part("proof_of_delivery[signed_by]") String signedBy, @Query("user_credentials") String creds);

    @DELETE("/mobile/v4/jobs/{id}/proof_of_delivery")
    Response deletePod(@Path("id") Long id, @Query("user_credentials") String creds);

    /**
     * Posts the telemetry body without any user_credentials parameter.
     */
    @POST("/mobile/v4/telemetry")
    Response postTelemetry(@Body Octane2 telemetry);

    /**
     * Searches places by address text, optionally narrowed by region and bounds.
     */
    @GET("/mobile/v4/places/search.json")
    Response getPlacesFromAddress(@Query("address") String address, @Query("region") String region, @Query("bounds") String bounds, @Query("user_credentials") String creds);

    /**
     * Same endpoint as getPlacesFromAddress, searching by coordinates instead. lat and lng are
     * sent as strings.
     */
    @GET("/mobile/v4/places/search.json")
    Response getPlacesFromLocation(@Query("user_credentials") String creds, @Query("lat") String lat, @Query("lng") String lng);

    @GET("/mobile/v4/customers/search.json")
    List<CustomerSearchResult> getCustomersSearch(@Query("user_credentials") String creds, @Query("search") String query);

    @GET("/mobile/v4/assets/search.json")
    List<AssetSearchResult> getAssetsSearch(@Query("user_credentials") String creds, @Query("search") String query);

    /**
     * Unlike the other calls, the credentials travel as a multipart part, not a query parameter.
     * The reply is parsed into an IdResponse.
     */
    @Headers("Accept: application/json")
    @Multipart
    @POST("/mobile/v4/attachments")
    IdResponse postAttachment(@Part("file") TypedFile typedFile, @Part("user_credentials") String creds);

    /**
     * Synchronous download of one attachment at a given size. The overload below delivers the raw
     * Response through a callback.
     */
    @GET("/mobile/v4/attachments/{id}/{size}")
    Response getAttachment(@Path("id") Long id, @Path("size") String size, @Query("user_credentials") String creds);

    @GET("/mobile/v4/attachments/{id}/{size}")
    void getAttachment(@Path("id") Long id, @Path("size") String size, @Query("user_credentials") String creds, Callback<Response> callback);

    /**
     * The empty argument is passed through the converter as the request body.
     */
    @POST("/mobile/v4/threads/{id}/archive.json")
    Response postArchiveThread(@Path("id") String job, @Query("user_credentials") String creds, @Body String empty);

    /**
     * Asynchronous: returns at once and reports the outcome only through the callback. The typing
     * call below works the same way.
     */
    @POST("/mobile/v4/threads/{id}/read.json")
    void postReadNotification(@Path("id") String job, @Query("user_credentials") String creds, @Body String empty, Callback<Response> callback);

    @POST("/mobile/v4/threads/{id}/typing.json")
    void postTypingNotification(@Path("id") String job, @Query("user_credentials") String creds, @Body String empty, Callback<Response> callback);

    @GET("/mobile/v4/canned_responses.json")
    Response getCannedResponses(@Query("user_credentials") String creds);

    @POST("/mobile/v4/threads.json")
    Response postCreateMessagingThread(@Body Map body, @Query("user_credentials") String creds);

    /**
     * Asynchronous reply to a thread. The overload below sends the same request synchronously.
     */
    @POST("/mobile/v4/threads/{id}/reply.json")
    void postCreateMessagingMessage(@Path("id") String id, @Body Map body, @Query("user_credentials") String creds, Callback<Response> callback);

    @POST("/mobile/v4/threads/{id}/reply.json")
    Response postCreateMessagingMessage(@Path("id") String id, @Body Map body, @Query("user_credentials") String creds);

    @GET("/mobile/v4/threads/{id}/messages.json")
    Response getMessagingThread(@Path("id") String job, @Query("user_credentials") String creds);

    /**
     * Pages back through a thread's messages, parsed into a MessagingThread. A null before drops
     * that query, so the request matches getMessagingThread's URL.
     */
    @GET("/mobile/v4/threads/{id}/messages.json")
    void getMoreMessages(@Path("id") String job, @Query("before") @Nullable String before, @Query("user_credentials") String creds, Callback<MessagingThread> callback);

    /**
     * Lists the user's thread headers, parsed from the JSON array.
     */
    @GET("/mobile/v4/threads.json")
    List<MessageThreadHeader> getMessagingThreadHeaders(@Query("user_credentials") String creds);

}
