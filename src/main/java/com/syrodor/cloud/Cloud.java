/*
 * Retrofit interface declaring the app's REST calls; each method returns an RxJava Maybe that
 * emits the parsed body or an error. Paths are relative and resolved against the base URL of the
 * Retrofit instance that builds the interface. Membership starts with getRequestToken, whose token
 * getAccessToken exchanges for an access token. Every other call except getClients sends that
 * token in the access-token header and places the user's number in the first path segment. Calls
 * declared as Maybe<Void> return no body to use; callers only check for success or failure.
 */
package com.syrodor.cloud;

import android.support.annotation.NonNull;

import com.syrodor.cloud.accessToken.AccessTokenParam;
import com.syrodor.cloud.accessToken.AccessTokenResponse;
import com.syrodor.cloud.bill.AddBillParam;
import com.syrodor.cloud.bill.AddBillResponse;
import com.syrodor.cloud.clients.ClientsResponse;
import com.syrodor.cloud.diff.DiffResponse;
import com.syrodor.cloud.form.AddFormParam;
import com.syrodor.cloud.form.AddFormResponse;
import com.syrodor.cloud.form.EditFormParam;
import com.syrodor.cloud.fund.AddFundParam;
import com.syrodor.cloud.fund.AddFundResponse;
import com.syrodor.cloud.fund.CloseFundParam;
import com.syrodor.cloud.iban.IbanInfoResponse;
import com.syrodor.cloud.member.AddMemberParam;
import com.syrodor.cloud.registerNotification.RegisterNotificationParam;
import com.syrodor.cloud.requestToken.RequestTokenResponse;
import com.syrodor.cloud.user.ChangeUserParam;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface Cloud {

	// get request token to start membership procedure
	@POST("{number}/request-tokens")
	@NonNull
	Maybe<RequestTokenResponse> getRequestToken(@Path("number") String userNumber,
	                                            @Body String probe);

	// exchange the request token for an access token
	@POST("{number}/request-tokens/{request_token}")
	@NonNull
	Maybe<AccessTokenResponse> getAccessToken(@Path("number") String userNumber,
	                                          @Path("request_token") String requestToken,
	                                          @Body AccessTokenParam tokenParam);

	/**
	 * The since value is sent as a query parameter, so the server returns only changes after that
	 * time.
	 */
	@GET("{number}/diff")
	@NonNull
	Maybe<DiffResponse> getDiff(@Header("access-token") String accessToken,
	                            @Path("number") String userNumber,
	                            @Query("since") String timestamp);

	/**
	 * Updates the user resource itself, addressed only by the user's number.
	 */
	@PUT("{number}")
	@NonNull
	Maybe<Void> changeUser(@Header("access-token") String accessToken,
	                       @Path("number") String userNumber,
	                       @Body ChangeUserParam changeUserParam);

	/**
	 * The only call with no header or path parameters.
	 */
	@GET("clients")
	@NonNull
	Maybe<ClientsResponse> getClients();

	@GET("{number}/ibans/{iban}")
	@NonNull
	Maybe<IbanInfoResponse> getIbanInfo(@Header("access-token") String accessToken,
	                                    @Path("number") String userNumber,
	                                    @Path("iban") String iban);

	/**
	 * Sends a new fund's data with POST; modifyFund reuses the same parameter type with PUT on an
	 * existing fund id.
	 */
	@POST("{number}/funds")
	@NonNull
	Maybe<AddFundResponse> addFund(@Header("access-token") String accessToken,
	                               @Path("number") String userNumber,
	                               @Body AddFundParam addFundParam);

	/**
	 * Identifies the fund and the member by number in the path, with extra member data in the
	 * body.
	 */
	@PUT("{number}/funds/{fund_id}/members/{member}")
	@NonNull
	Maybe<Void> addMember(@Header("access-token") String accessToken,
	                      @Path("number") String userNumber,
	                      @Path("fund_id") int fundId,
	                      @Path("member") String memberNumber,
	                      @Body AddMemberParam addMemberParam);

	@PUT("{number}/funds/{fund_id}")
	@NonNull
	Maybe<Void> modifyFund(@Header("access-token") String accessToken,
	                       @Path("number") String userNumber,
	                       @Path("fund_id") int fundId,
	                       @Body AddFundParam addFundParam);

	/**
	 * Sends a list of bills in one request and receives a list of responses.
	 */
	@POST("{number}/funds/{fund_id}/bills")
	@NonNull
	Maybe<List<AddBillResponse>> addBill(@Header("access-token") String accessToken,
	                                     @Path("number") String userNumber,
	                                     @Path("fund_id") int fundId,
	                                     @Body ArrayList<AddBillParam> addBillParam);

	/**
	 * Identifies the bill by fund id and bill id in the path; there is no request body.
	 */
	@DELETE("{number}/funds/{fund_id}/bills/{bill_id}")
	@NonNull
	Maybe<Void> cancelBill(@Header("access-token") String accessToken,
	                       @Path("number") String userNumber,
	                       @Path("fund_id") int fundId,
	                       @Path("bill_id") int billId);

	@PUT("{number}/notification")
	@NonNull
	Maybe<Void> registerNotification(@Header("access-token") String accessToken,
	                                 @Path("number") String userNumber,
	                                 @Body RegisterNotificationParam registerParam);

	/**
	 * The path segment after access-tokens is fixed; the token sent comes only from the header.
	 */
	@DELETE("{number}/access-tokens/0")
	@NonNull
	Maybe<Void> deleteAccToken(@Header("access-token") String accessToken,
	                           @Path("number") String userNumber);

	/**
	 * Returns the base Response type rather than a dedicated response class.
	 */
	@POST("{number}/close-fund")
	@NonNull
	Maybe<Response> closeFund(@Header("access-token") String accessToken,
							@Path("number") String userNumber,
							@Body CloseFundParam closeFundParam);

	@POST("{number}/forms")
	@NonNull
	Maybe<AddFormResponse> addForm(@Header("access-token") String accessToken,
	                               @Path("number") String userNumber,
	                               @Body AddFormParam addFormParam);

	/**
	 * Updates an existing form by id, using EditFormParam instead of the AddFormParam used by
	 * addForm.
	 */
	@PUT("{number}/forms/{formId}")
	@NonNull
	Maybe<Void> editForm(@Header("access-token") String accessToken,
						   @Path("number") String userNumber,
						   @Path("formId") int formId,
						   @Body EditFormParam editFormParam);
}
