/*
 * Turns a failed request's response code into a localized message for the user. The singleton is
 * created lazily by getInstance, but initialize must run first because every method reads the
 * static Resources, and the network-error cases also use NetworkUtil. Each operation-specific
 * method checks its own codes first. If no case sets a message, it falls back to
 * makeGeneralFailureMessage, which handles shared HTTP codes and the network and null-response
 * codes, choosing between two texts by connection state. A specific method's mapping takes
 * precedence over the general one for the same code.
 */
package com.syrodor.cloud;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syrodor.Preferences;
import com.syrodor.R;
import com.syrodor.cloud.requestToken.RequestTokenErrorResponse;
import com.mohamadamin.persianmaterialdatetimepicker.utils.PersianCalendar;

import java.text.ParseException;
import java.util.Date;

import my.library.network.NetworkUtil;

public class CloudMessageCenter {

	/**
	 * Created by getInstance regardless of initialize; the static resource fields are set
	 * separately.
	 */
	private static CloudMessageCenter sInstance;
	@Nullable
	private static NetworkUtil sNetUtil;
	private static Resources sResources;

	@NonNull
	public static CloudMessageCenter getInstance() {
		if (sInstance == null) {
			sInstance = new CloudMessageCenter();
		}

		return sInstance;
	}

	/**
	 * Statics are shared by every caller; calling again replaces them with the new context's
	 * resources.
	 */
	public static void initialize(@NonNull Context context) {
		sNetUtil = NetworkUtil.getInstance();
		sResources = context.getResources();
	}


	private CloudMessageCenter() {
	}


	/**
	 * Example: 401 gives the invalid-access-token text; any other unlisted code is logged on the
	 * response and gets the unknown-error text.
	 */
	public String makeGeneralFailureMessage(@NonNull ErrorResponse errorResponse) {
		String message;

		switch (errorResponse.responseCode) {
			case 500:
				message = sResources.getString(R.string.b_general_message_server_error);
				break;
			case 400:
				message = sResources.getString(R.string.b_general_message_invalid_parameter);
				break;
			case 401:
				message = sResources.getString(R.string.b_general_message_invalid_access_token);
				break;
			// Both codes share one branch: if connected, the connection-error text; if not
			// connected, the disconnected text.
			case ErrorResponse.ERROR_NULL_RESPONSE:
			case ErrorResponse.ERROR_NETWORK_PROBLEM:
				message = sNetUtil.isConnected() ?
						sResources.getString(R.string.b_network_connection_error_message) :
						sResources.getString(R.string.b_network_disconnected_message);
				break;
			case 426:
				message = sResources.getString(R.string.message_too_old_client);
				break;
			default:
				errorResponse.log("Unknown response code.");
				message = sResources.getString(R.string.b_general_message_unknown_error);
		}
		return message;
	}

	/**
	 * 403 inserts the entered code into the message; 410 gives the expired-token text; other codes
	 * go to the general mapping.
	 */
	public String makeActivationFailureMessage(@NonNull ErrorResponse errorResponse, String activationCode) {
		String message = "";
		switch (errorResponse.responseCode) {
			case 403:
				message = makeActivationWrongCodeMessage(activationCode);
				break;
			case 400:
				// Clears the stored request token before building the message, so this call has a
				// side effect beyond returning text.
				Preferences.getInstance().setRequestToken("");
				message = makeActivationInvalidTokenMessage(activationCode);
				break;
			case 410:
				message = sResources.getString(R.string.message_expired_request_token);
				break;
		}

		// An empty message means no case above matched.
		if ("".equals(message))
			message = makeGeneralFailureMessage(errorResponse);

		return message;
	}

	/**
	 * Only 403 has a specific message; the block time comes from the response's until value.
	 */
	public String makeRegistrationFailureMessage(@NonNull RequestTokenErrorResponse errorResponse,
	                                                   String userInfo) {
		String message = "";
		if (errorResponse.responseCode == 403) {
			Date blockTime = null;
			String until = errorResponse.getUntil();
			try {
				// Parsed with the shared GMT formatter; a parse failure is printed and leaves
				// blockTime null.
				blockTime = com.syrodor.System.dateTimeFormat.parse(until);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (blockTime != null) {
				// The parsed time is shown in the Persian calendar's short date and time form.
				PersianCalendar persianCalendar = new PersianCalendar(blockTime.getTime());

				message = String.format(sResources.getString(R.string.message_blocked),
						persianCalendar.getPersianMinimalTimeAndDate());
			}else {
				// Used when no block time could be parsed; the string is filled with userInfo
				// instead.
				message = String.format(sResources.getString(R.string.message_blocked_no_time_specified), userInfo);
			}
		}

		if ("".equals(message))
			message = makeGeneralFailureMessage(errorResponse);

		return message;
	}

	private String makeActivationWrongCodeMessage(String activationCode){
		return String.format(sResources.getString(R.string.message_wrong_activation_code), activationCode);
	}

	@NonNull
	private String makeActivationInvalidTokenMessage(String activationCode){
		return sResources.getString(R.string.message_invalid_token_code);
	}

	/**
	 * Only 400 has a specific text here, which replaces the general invalid-parameter text.
	 */
	public String makeChangeUserInfoFailureMessage(@NonNull ErrorResponse errorResponse) {
		String message = "";
		switch (errorResponse.responseCode) {
			case 400:
				message = sResources.getString(R.string.message_wrong_user_name);
		}

		if ("".equals(message))
			message = makeGeneralFailureMessage(errorResponse);

		return message;
	}

	/**
	 * Maps 403, 409, 423, 412 and 413 to fund-edit messages; every other code uses the general
	 * mapping.
	 */
	public String makeModifyFundFailureMessage(@NonNull ErrorResponse errorResponse) {
		String message = "";
		switch (errorResponse.responseCode) {
			case 403:
				message = sResources.getString(R.string.b_fund_form_message_no_permission_to_modify);
				break;
			case 409:
				message = sResources.getString(R.string.b_account_info_message_cannot_edit_info);
				break;
			case 423:
				message = sResources.getString(R.string.b_fund_form_message_verified_fund);
				break;
			case 412:
				message = sResources.getString(R.string.b_account_info_message_invalid_nid);
				break;
			case 413:
				message = sResources.getString(R.string.b_account_info_message_invalid_birthdate);
		}

		if ("".equals(message))
			message = makeGeneralFailureMessage(errorResponse);

		return message;
	}

	/**
	 * Only 403 and 423 have close-specific texts.
	 */
	public String makeCloseFundFailureMessage(@NonNull ErrorResponse errorResponse) {
		String message = "";
		switch (errorResponse.responseCode) {
			case 403:
				message = sResources.getString(R.string.b_fund_form_message_no_permission_to_close);
				break;
			case 423:
				message = sResources.getString(R.string.b_fund_form_message_cannot_close_verfied_fund);
		}

		if ("".equals(message))
			message = makeGeneralFailureMessage(errorResponse);

		return message;
	}

	/**
	 * 502 gets a service-unavailable message here instead of the general unknown-error text.
	 */
	public String makeIbanInfoFailureMessage(@NonNull ErrorResponse errorResponse) {
		String message = "";
		switch (errorResponse.responseCode) {
			case 400:
				message = sResources.getString(R.string.b_fund_form_message_invalid_iban);
				break;
			case 404:
				message = sResources.getString(R.string.b_fund_form_message_no_account_owner_found);
				break;
			case 423:
				message = sResources.getString(R.string.b_fund_form_message_too_many_total_request);
				break;
			case 502:
				message = sResources.getString(R.string.b_fund_form_message_service_is_not_available);
		}

		if ("".equals(message))
			message = makeGeneralFailureMessage(errorResponse);

		return message;
	}

	public String makeAddBillFailureMessage(@NonNull ErrorResponse errorResponse) {
		String message = "";
		switch (errorResponse.responseCode) {
			case 423:
				message = sResources.getString(R.string.b_general_message_user_is_blocked);
				break;
			case 403:
				message = sResources.getString(R.string.b_issue_bill_message_no_permission);
				break;
			case 412:
				message = sResources.getString(R.string.b_issue_bill_message_more_than_accepted_amount);
				break;
			case 411:
				message = sResources.getString(R.string.b_issue_bill_message_less_than_accepted_amount);
				break;
			case 414:
				message = sResources.getString(R.string.b_issue_bill_message_too_late_due_date);
				break;
			case 413:
				message = sResources.getString(R.string.b_issue_bill_message_too_old_due_date);
				break;
			// Sets a message only when disconnected; if connected, the message stays empty and the
			// general mapping returns the connection-error text.
			case ErrorResponse.ERROR_NETWORK_PROBLEM:
				if (!sNetUtil.isConnected())
					message = sResources.getString(R.string.b_network_disconnected_message);
		}

		if ("".equals(message))
			message = makeGeneralFailureMessage(errorResponse);

		return message;
	}

	/**
	 * Only 403 is specific; everything else uses the general mapping.
	 */
	public String makeCancelBillFailureMessage(@NonNull ErrorResponse errorResponse) {
		String message = "";
		switch (errorResponse.responseCode) {
			case 403:
				message = sResources.getString(R.string.b_general_message_not_authorized);
				break;
		}

		if ("".equals(message))
			message = makeGeneralFailureMessage(errorResponse);

		return message;
	}

	/**
	 * 400 and 401 use the same texts as the general mapping; 411 and 412 map to the less-than and
	 * more-than amount messages.
	 */
	public String makeFormFailureMessage(@NonNull ErrorResponse errorResponse){
		String message = "";
		switch (errorResponse.responseCode){
			case 400:
				message = sResources.getString(R.string.b_general_message_invalid_parameter);
				break;
			case 401:
				message = sResources.getString(R.string.b_general_message_invalid_access_token);
				break;
			case 403:
				message = sResources.getString(R.string.b_form_message_no_permission_to_modify);
				break;
			case 423:
				message = sResources.getString(R.string.b_general_message_user_is_blocked);
				break;
			case 411:
				message = sResources.getString(R.string.b_form_message_less_than_accepted_amount);
				break;
			case 412:
				message = sResources.getString(R.string.b_form_message_more_than_accepted_amount);
				break;
		}

		if ("".equals(message))
			message = makeGeneralFailureMessage(errorResponse);

		return message;
	}

	/**
	 * Unlike makeFormFailureMessage, adds 404 for a missing form and has no amount cases.
	 */
	public String activeFormFailureMessage(@NonNull ErrorResponse errorResponse){
		String message = "";
		switch (errorResponse.responseCode){
			case 400:
				message = sResources.getString(R.string.b_general_message_invalid_parameter);
				break;
			case 401:
				message = sResources.getString(R.string.b_general_message_invalid_access_token);
				break;
			case 403:
				message = sResources.getString(R.string.b_form_message_no_permission_to_modify);
				break;
			case 404:
				message = sResources.getString(R.string.b_form_message_form_does_not_exist);
				break;
			case 423:
				message = sResources.getString(R.string.b_general_message_user_is_blocked);
				break;
		}

		if ("".equals(message))
			message = makeGeneralFailureMessage(errorResponse);

		return message;
	}

}
