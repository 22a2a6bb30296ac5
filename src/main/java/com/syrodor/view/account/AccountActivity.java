/*
 * Runs one of two single-pane flows for editing a fund, chosen by an intent extra: an IBAN
 * fragment for account details, or a generic input fragment for the fund's subtitle. onCreate
 * reads the intent and looks up the stored terminal's nid and birth date for the local user and
 * IBAN. On a fresh start it then pushes the fragment for the chosen mode; after recreation,
 * restoreInstance finds both fragments again by tag. Fragments report back through onInteraction
 * by id, and the handlers update local storage or send a cloud modify-fund request. They then
 * finish with RESULT_OK or RESULT_CANCELED through getSpecificResult.
 */
package com.syrodor.view.account;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;

import com.syrodor.R;
import com.syrodor.cloud.ErrorResponse;
import com.syrodor.cloud.VoidResponseClient;
import com.syrodor.storage.model.Fund;
import com.syrodor.storage.model.Membership;
import com.syrodor.storage.model.Terminal;
import com.syrodor.view.SyrodorFragment;
import com.syrodor.view.SinglePaneMultiFragmentActivity;
import com.syrodor.view.general.GetInputFragment;
import com.crashlytics.android.Crashlytics;

@SuppressWarnings({"DefaultFileTemplate", "ConstantConditions"})
public class AccountActivity extends SinglePaneMultiFragmentActivity
{
	// Intent extra keys read by readIntent; the first three match the literal keys that
	// showIbanFrag writes into the fragment arguments.
	public static final String	PARAM_FUND_ID		= "FundId";
	public static final String	PARAM_EDIT_MODE		= "EditMode";
	public static final String	PARAM_IBAN			= "Iban";
	public static final String	PARAM_ACCOUNT_OWNER	= "AccountOwner";

	// Values of PARAM_EDIT_MODE; a missing extra means EDIT_MODE_IBAN, and any other value makes
	// onCreate push no fragment.
	public static final int		EDIT_MODE_IBAN			= 0;
	public static final int		EDIT_MODE_PRIVATE_NAME	= 1;

	public static final String	DATA_FUND				= "DataFund";

	// Passed to each fragment's newInstance and matched in onInteraction to choose the result
	// handler.
	public static final	int		IBAN_FRAGMENT_ID		= 1;
	public static final int		GET_INPUT_FRAGMENT_ID	= 2;

	// Tags given to pushFragment, which restoreInstance later uses to find the restored fragments.
	private static final String	TAG_IBAN_FRAGMENT	= "IbanFragment";
	private static final String	TAG_GET_INPUT_FRAGMENT	= "GetInputFragment";
	
	@Nullable
	private	IbanFragment		ibanFrag;
	@Nullable
	private GetInputFragment	inputFrag;

	// -1 marks that no fund id was passed in the intent.
	private int		fundId			= -1;
	private int		editMode		= -1;
	private String	iban			= "";
	private String	accountOwner	= "";
	// Filled by prepareOtherData from the stored terminal, or left empty when there is none.
	private String	nid				= "";
	private String	birthdate		= "";

	//----------------------------------------------------------------------------------------------
	//
	//  Methods of Activity and Fragment transaction management
	//
	//----------------------------------------------------------------------------------------------
	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		readIntent();
		prepareOtherData();

		// When restoring, restoreInstance has already re-bound the restored fragments, so
		// fragments are pushed only on a fresh start.
		if(savedInstanceState == null)
		{
			createMissedFragments();

			switch(editMode)
			{
				case EDIT_MODE_IBAN:
					showIbanFrag(fundId, iban, accountOwner, nid, birthdate, getString(R.string.action_done), false);
					break;

				case EDIT_MODE_PRIVATE_NAME:
					Fund fund = getStorage().getFund(fundId);
					// Prefills the input with the fund's current subtitle, or with an empty value
					// when the fund is not in storage.
					String initialValue = (fund != null) ? fund.getSubtitle() : "";
					showInputFrag(R.layout.fragment_get_fund_name, getString(R.string.get_fund_name), initialValue);
					break;

			}
		}
	}


	// Creates a fragment only when its field is null, so fragments found by tag during restore are
	// kept and not replaced.
	private void createMissedFragments()
	{
		if(ibanFrag == null)
		{
			ibanFrag = IbanFragment.newInstance(IBAN_FRAGMENT_ID);
		}

		if(inputFrag == null)
		{
			inputFrag = GetInputFragment.newInstance(GET_INPUT_FRAGMENT_ID);
		}
	}


	private void showIbanFrag(	int fundId,
								String iban,
								String accountOwner,
								String nid,
								String birthDate,
								String actionTitle,
								boolean letUserSkip )
	{
		// Writes into the fragment's existing arguments bundle, so ibanFrag must already exist;
		// createMissedFragments runs first in onCreate.
		Bundle data = ibanFrag.getArguments();
		data.putInt("FundId", fundId);
		data.putString("Iban", iban);
		data.putString("AccountOwner", accountOwner);
		data.putString("Nid", nid);
		data.putString("BirthDate", birthDate);
		data.putString("ActionTitle", actionTitle);
		data.putBoolean("LetUserSkip", letUserSkip);
		ibanFrag.setData(data);

		pushFragment(ibanFrag, TAG_IBAN_FRAGMENT);
	}


	private void showInputFrag(int layoutId, String title, String initialValue)
	{
		Bundle args = inputFrag.getArguments();

		args.putInt("LayoutRes", layoutId);
		args.putString("Title", title);
		args.putString("InitialValue", initialValue);
		inputFrag.setData(args);

		pushFragment(inputFrag, TAG_GET_INPUT_FRAGMENT);
	}

	@Override
	protected void restoreInstance(Bundle savedInstanceState)
	{
		super.restoreInstance(savedInstanceState);

		@SuppressWarnings("ConstantConditions")
		FragmentManager fragMan = getSupportFragmentManager();

		// findFragmentByTag gives null for a fragment that was never pushed, for example inputFrag
		// in IBAN mode; createMissedFragments then fills that gap.
		ibanFrag = (IbanFragment) fragMan.findFragmentByTag(TAG_IBAN_FRAGMENT);
		inputFrag = (GetInputFragment)fragMan.findFragmentByTag(TAG_GET_INPUT_FRAGMENT);

		createMissedFragments();
	}


	@Override
	protected void onResumeFragments()
	{
		super.onResumeFragments();
		showFragment();
	}

	//----------------------------------------------------------------------------------------------


	private void readIntent()
	{
		fundId = getIntent().getIntExtra(PARAM_FUND_ID, -1);

		// If the extra is missing, the activity falls back to the IBAN flow.
		editMode = getIntent().getIntExtra(PARAM_EDIT_MODE, EDIT_MODE_IBAN);

		iban = getIntent().getStringExtra(PARAM_IBAN);
		accountOwner = getIntent().getStringExtra(PARAM_ACCOUNT_OWNER);

		// Both values are trimmed, and a missing extra becomes an empty string.
		iban = (iban != null) ? iban.trim() : "";
		accountOwner = (accountOwner != null) ? accountOwner.trim() : "";
	}

	private void prepareOtherData()
	{
		@SuppressWarnings("ConstantConditions")
		String localUser = getStorage().getUserPhoneNumber();

		// Terminal lookup is keyed by the local user's phone number together with the IBAN taken
		// from the intent.
		Terminal terminal = getStorage().getTerminal(localUser, iban);
		nid = (terminal != null) ? terminal.getNid() : "";
		birthdate = (terminal != null) ? terminal.getBirthDate() : "";
	}


	@Override
	public void onInteraction(int id, @NonNull SyrodorFragment.InteractionData data)
	{
		switch(id)
		{
			case IBAN_FRAGMENT_ID:
				handleIbanResult(data);
				break;

			case GET_INPUT_FRAGMENT_ID:
				handleSubtitleResult(data);
				break;
		}
	}


	private void handleIbanResult(@NonNull SyrodorFragment.InteractionData data)
	{
		switch(data.type)
		{
			// The break happens only on success. A null fund shows the toast and then also runs
			// the error handling, ending with RESULT_CANCELED.
			case SyrodorFragment.INTERACTION_DATA_TYPE_SUCCESS:			// successfully created (or changed) a fund
				// isNew picks the source: a new fund is built from the result bundle, and an
				// existing one is read from storage by FundId.
				boolean isNew = data.extra.getBoolean("IsNew", false);
				int fundId = data.extra.getInt("FundId", -1);

				@SuppressWarnings("ConstantConditions")
				Fund fund = (isNew)
						? Fund.from(data.extra)
						: getStorage().getFund(fundId);

				if(fund != null)
				{
					getStorage().updateFund(fund);

					// Stores the local user as a member of the fund with owner permission.
					Bundle params = new Bundle();
					params.putInt("FundId", fund.getFundId());
					params.putString("Number", getStorage().getUserPhoneNumber());
					params.putInt("Permission", Membership.PERMISSION_OWNER);
					Membership membership = Membership.from(params);
					getStorage().updateMembership(membership);

					flagNewChangeHistory();

					setResult(getSpecificResult(RESULT_OK));
					finish();
					break;
				}
				else
				{
					toastError(R.string.b_general_message_unknown_error);
					Crashlytics.log("Failed to create a new or retrieve an identified fund.");
				}
				// falls through to the failure handling

			case SyrodorFragment.INTERACTION_DATA_TYPE_ERROR:
				handleFragmentReportedFailure(data);
				setResult(getSpecificResult(RESULT_CANCELED));
				finish();
				break;

		}
	}

	private void handleSubtitleResult(@NonNull SyrodorFragment.InteractionData data)
	{
		switch(data.type)
		{
			// Only success is handled. Any other type leaves the activity open.
			case SyrodorFragment.INTERACTION_DATA_TYPE_SUCCESS:
				// The subtitle is passed on as read; it is null if the fragment put no "Input"
				// key.
				String subtitle = data.extra.getString("Input");
				modifyFund(fundId, subtitle);
				break;
		}
	}

	// Sends the change only when the terminal for this user and the fund's IBAN has both a nid and
	// a birth date. With no terminal, both stay "", so the user is asked to complete the account
	// info. The cloud result arrives in modifyFundClient.
	private void modifyFund(int fundId, String subtitle)
	{
		Fund fund = getStorage().getFund(fundId);
		String userPhoneNumber = getStorage().getUserPhoneNumber();		// requester user

		if(fund != null)
		{
			String iban = fund.getIban();
			String nid = "";
			String birthDate = "";

			Terminal terminal = getStorage().getTerminal(userPhoneNumber, iban);
			if(terminal != null)
			{
				nid = terminal.getNid();
				birthDate = terminal.getBirthDate();
			}

			if(!nid.equals("") && !birthDate.equals(""))		// possible to modify fund
			{
				// The waiting indicator shown here is dismissed in both onSuccess and onFailure.
				showWaiting();
				getCloudWrapper().modifyFund(userPhoneNumber, fundId, iban, subtitle, nid, birthDate, modifyFundClient);
			}
			else
				toastError(R.string.b_account_info_message_you_should_complete_account_info);
		}
		else
			toastError(R.string.error_message_looks_like_not_sync_data);
	}


	// Receives the cloud modify-fund result. Success finishes the activity with RESULT_OK, while
	// failure only shows a message and leaves the input fragment on screen.
	@NonNull
	VoidResponseClient<ErrorResponse> modifyFundClient = new VoidResponseClient<ErrorResponse>()
	{
		@Override
		public void onSuccess()
		{
			dismissWaiting();
			flagNewChangeHistory();

			setResult(getSpecificResult(RESULT_OK));
			finish();
		}

		@Override
		public void onFailure(@NonNull ErrorResponse response)
		{
			dismissWaiting();
			toastError(getCmc().makeModifyFundFailureMessage(response));
		}

		@Override
		public ErrorResponse getErrorResponse(Throwable t)
		{
			// Wraps a thrown error into an ErrorResponse, the same type that onFailure receives.
			return new ErrorResponse(t);
		}
	};

	//----------------------------------------------------------------------------------------------
	@Override
	protected void goBack()
	{
		// Every handled case cancels and finishes the activity; if the current fragment is some
		// other fragment, nothing happens.
		SyrodorFragment currentFragment = getCurrentFragment();

		if(currentFragment == null)
		{
			setResult(getSpecificResult(RESULT_CANCELED));
			finish();
		}
		else if(currentFragment == ibanFrag)
		{
			ibanFrag = null;
			setResult(getSpecificResult(RESULT_CANCELED));
			finish();
		}
		else if(currentFragment == inputFrag)
		{
			inputFrag = null;
			setResult(getSpecificResult(RESULT_CANCELED));
			finish();
		}
	}

	@Override
	protected void showFragment(int enterAnim, int exitAnim)
	{
		// Only delegates to the base class.
		super.showFragment(enterAnim, exitAnim);
	}

	//----------------------------------------------------------------------------------------------
	@Nullable
	@Override
	protected String getSharingText()
	{
		// Both sharing methods return null, so this screen provides no sharing content.
		return null;
	}

	@Nullable
	@Override
	protected String getSharingTitle()
	{
		return null;
	}

	//----------------------------------------------------------------------------------------------

}
