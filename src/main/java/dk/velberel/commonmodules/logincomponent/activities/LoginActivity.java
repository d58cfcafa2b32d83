/*
 * Runs a login screen that offers stored user profiles in a pager, collects a password, pincode or
 * NemID login, and hands a token plus the chosen institution back to the calling activity. A
 * password login looks for an instance GUID saved under a per-username key: with one it posts the
 * login directly, and without one it first passes an SMS challenge dialog. In LOGIN mode a
 * successful login fetches the employee profile, registers a new GUID when none is stored, can
 * force pincode creation on the flipped-in pincode screen, and ends in the institution picker with
 * result code 100. In VALIDATION mode a successful login only finishes with RESULT_OK. The
 * asynchronous LoginVolleyFeedHandles callbacks share state through fields such as
 * instanceGuidKey, createNewPincodeMode and skipPincodeCreation, and through the EmployeeProfile
 * instance set with setSelf.
 */
package dk.velberel.commonmodules.logincomponent.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.github.lzyzsd.randomcolor.RandomColor;

import dk.velberel.commonmodules.logincomponent.CustomInputDialog;
import dk.velberel.commonmodules.logincomponent.CustomLoginFormView;
import dk.velberel.commonmodules.logincomponent.CustomMessageDialog;
import dk.velberel.commonmodules.logincomponent.KeyVariables;
import dk.velberel.commonmodules.logincomponent.LoginType;
import dk.velberel.commonmodules.logincomponent.OverlayController;
import dk.velberel.commonmodules.logincomponent.R;
import dk.velberel.commonmodules.logincomponent.api.LoginVolleyFeedHandles;
import dk.velberel.commonmodules.logincomponent.api.LoginVolleySingleton;
import dk.velberel.commonmodules.logincomponent.api.NetworkListener;
import dk.velberel.commonmodules.logincomponent.api.image.RoundedNetworkImageView;
import dk.velberel.commonmodules.logincomponent.components.EmployeePager;
import dk.velberel.commonmodules.logincomponent.models.overlay.HighlightPage;
import dk.velberel.commonmodules.logincomponent.models.overlay.HighlightPageContent;
import dk.velberel.commonmodules.logincomponent.models.profile.EmployeeProfile;
import dk.velberel.commonmodules.logincomponent.models.profile.InstitutionModel;
import dk.velberel.commonmodules.logincomponent.utils.DeviceUtils;
import dk.velberel.commonmodules.logincomponent.utils.LoginPrefUtils;
import dk.velberel.commonmodules.logincomponent.utils.ViewUtils;
import dk.velberel.commonmodules.logincomponent.utils.helpers.UtilsHelper;

import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LoginActivity extends AppCompatActivity {

    public static final String TAG = "login_activity";

    /**
     * Preferences key under which the current user's instance GUID is stored, derived from the
     * lowercased username by getInstanceGuidKey. attemptLogin and removeUserAfterLockout set it,
     * onActivityResult clears it for NemID, and the later login steps and onBackPressed read it,
     * so it must match the user being logged in.
     */
    public  String instanceGuidKey;

    // Pincode
    public PinLockView pinLockView;
    public TextView pincodeSubHeader;

    // UI references.
    public ProgressBar progressView;
    public TextView tvForgotPassword;
    public TextView tvNemId;
    public TextView tvCloseWindow;
    public CustomLoginFormView customLoginFormBlurView;

    // Employee Pager
    public EmployeePager employeePager;
    public ViewPager viewPager;

    // Animation
    public ViewFlipper viewFlipper;

    public String baseUrl;
    public String appMeta;
    public String customerName;
    public LoginType loginType;
    public boolean hasNemId;
    /**
     * Set only when a NemID result arrives. It lets getEmployeeMe show a NemID-specific message
     * when no profile comes back, and resetFormWithError clears it again.
     */
    public boolean isNemidLogin = false;

    //Global Data
    public int newPincodeFirstAttempt = -1;
    public int newPincodeSecondAttempt = -1;
    /**
     * True while the pincode screen is used to create a pincode rather than to log in.
     * setupPincodeListener checks it each time a pin is completed.
     */
    public Boolean createNewPincodeMode = false;
    /**
     * Set when the user backs out of pincode creation. buildInstitutionSelectDialog then skips
     * saveLastUserToLogin, so this user is not preselected next time.
     */
    public Boolean skipPincodeCreation = false;


    /**
     * Holds the most recently shown guidance overlay. Each build method replaces it.
     */
    public OverlayController overlayController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before the layout is built because initViews reads loginType and hasNemId, which
        // come from the intent extras.
        handleBundleExtras();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_component_main);

        initViews();
        initPager();
        initPincode();
        // Listeners are attached last because they use the views that initViews looked up.
        setupViewEvents();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KeyVariables.BASE_API_URL_KEY, baseUrl);
        outState.putString(KeyVariables.APP_META, appMeta);
        outState.putString(KeyVariables.CUSTOMER_NAME, customerName);
        outState.putBoolean(KeyVariables.HAS_NEM_ID, hasNemId);
        outState.putSerializable(KeyVariables.LOGIN_TYPE_INTENT_KEY, loginType);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        baseUrl = savedInstanceState.getString(KeyVariables.BASE_API_URL_KEY);
        appMeta = savedInstanceState.getString(KeyVariables.APP_META);
        customerName = savedInstanceState.getString(KeyVariables.CUSTOMER_NAME);
        hasNemId = savedInstanceState.getBoolean(KeyVariables.HAS_NEM_ID);
        loginType = (LoginType) savedInstanceState.getSerializable(KeyVariables.LOGIN_TYPE_INTENT_KEY);
    }

    @Override
    public void onBackPressed() {

        //Handle Pincode View Back Button
        if (viewFlipper.getCurrentView().getId() == R.id.pincode_wrapper) {
            // Backing out of pincode creation drops the instance GUID saved for this user, so the
            // next password login goes through the SMS challenge again. The institution dialog
            // still opens, so the login finishes without a pincode, and skipPincodeCreation keeps
            // the user from being saved as the last user.
            if(createNewPincodeMode){
                LoginPrefUtils.deleteFromPrefs(LoginActivity.this, instanceGuidKey);
                createNewPincodeMode = false;
                skipPincodeCreation = true;
                useViewFlipperLogin();

                buildInstitutionSelectDialog();

            } else {
                useViewFlipperLogin();
            }
        } else {

            // In LOGIN mode back only sends the app to the home screen, so the caller never gets a
            // result from this screen. In other modes the default behaviour finishes the activity,
            // and since no result was set the caller receives RESULT_CANCELED.
            if (loginType.equals(LoginType.LOGIN)) {
                minimizeApp();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Copies the launch parameters into fields. When the intent has no extras, every field keeps
     * its default.
     */
    private void handleBundleExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            baseUrl = extras.getString(KeyVariables.BASE_API_URL_KEY);
            appMeta = extras.getString(KeyVariables.APP_META);
            loginType = (LoginType) extras.get(KeyVariables.LOGIN_TYPE_INTENT_KEY);

            LoginVolleySingleton loginVolleySingleton = LoginVolleySingleton.getInstance();
            // Gives the app meta to the shared request singleton before any request in this
            // activity is built.
            loginVolleySingleton.setAppMeta(appMeta);

            customerName = extras.getString(KeyVariables.CUSTOMER_NAME);
            hasNemId = extras.getBoolean(KeyVariables.HAS_NEM_ID);
        }
    }

    private void initViews() {
        // Set up the login form.

        progressView = findViewById(R.id.progressbar_login_component);
        tvForgotPassword = findViewById(R.id.login_component_forgot_password);
        tvNemId = findViewById(R.id.login_component_nemid);
        tvCloseWindow = findViewById(R.id.login_component_validation_close);
        viewFlipper = findViewById(R.id.view_flipper);

        pincodeSubHeader = findViewById(R.id.pincode_subHeader);

        customLoginFormBlurView = findViewById(R.id.custom_login_form);


        initBlur();






        // LoginType Validation Mode
        if (loginType.equals(LoginType.LOGIN)) {
            // The close link is shown only outside LOGIN mode. It cancels the flow with
            // RESULT_CANCELED.
            tvCloseWindow.setVisibility(View.GONE);
        } else {
            tvCloseWindow.setVisibility(View.VISIBLE);
        }

        //HideNEMID registrationbutton if nemid isn't allowed
        if (!hasNemId) {
            tvNemId.setVisibility(View.GONE);
        }

        // Sets the slide direction used the first time the pincode screen is flipped in.
        setViewFlipperInAnimation();
    }

    /**
     * Sets the login form to blur its parent view group with a radius of 16. Using the background
     * as the outline and clipping to it keeps the blurred area inside the form's background shape.
     */
    private void initBlur(){
        final ViewGroup rootView = (ViewGroup) customLoginFormBlurView.getParent();
        int radius = 16;

        customLoginFormBlurView.setupWith(rootView)
                .setBlurAlgorithm(new RenderScriptBlur(this))
                .setBlurRadius(radius);

        customLoginFormBlurView.setOutlineProvider(ViewOutlineProvider.BACKGROUND);

        customLoginFormBlurView.setClipToOutline(true);
    }

    /**
     * Fills the user pager. When users are stored, it preselects the one whose id matches the last
     * saved login and keeps the page dots in step with swipes.
     */
    public void initPager(){
        final ArrayList<EmployeeProfile> listUsers = LoginPrefUtils.getStoredUsers();
        viewPager = findViewById(R.id.employee_pager);
        final LinearLayout dotHolder = findViewById(R.id.employee_pager_dotholder);

        if (listUsers != null && listUsers.size() != 0) {
            // This call inserts the new-user entry at index 0 of listUsers itself, so from here on
            // the indices in listUsers match the pager positions. For example, stored [A(id 7),
            // B(id 9)] becomes [new, A, B], and a last user of "9" selects position 2.
            addStoredUserToEmployeePager(listUsers, dotHolder);

            String lastUserToLogin = LoginPrefUtils.getFromPrefs(LoginActivity.this, KeyVariables.LAST_USER_TO_LOGIN, "");

            // Stays 0, the new-user page, when no stored id matches. If several match, the loop
            // keeps the last one.
            int selectedItem = 0;
            for (int i = 0; i < listUsers.size(); i++) {
                EmployeeProfile user = listUsers.get(i);
                String userId = String.valueOf(user.getId());
                if (userId.equals(lastUserToLogin)) {
                    selectedItem = i;
                }
            }

            viewPager.setCurrentItem(selectedItem);
            // The dot count uses the list after the insertion, so the new-user page has a dot of
            // its own.
            ViewUtils.changeDot(listUsers.size(), dotHolder, selectedItem, true);

            ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    ViewUtils.changeDot(listUsers.size(), dotHolder, position, true);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            };

            viewPager.addOnPageChangeListener(onPageChangeListener);
        } else {
            // With no stored users, only the new-user page is shown and the dot row is hidden.
            addStoredUserToEmployeePager(null, dotHolder);
        }
    }

    /**
     * Builds the pager adapter. It changes the list passed in by putting a "new user" profile at
     * position 0, and reenableLoginSubmitButton relies on that position.
     */
    private void addStoredUserToEmployeePager(ArrayList<EmployeeProfile> storedUsers, LinearLayout dotHolder) {
        if (storedUsers == null || storedUsers.size() == 0) {
            storedUsers = new ArrayList<>();
            dotHolder.setVisibility(View.GONE);
        }

        // Force add new login entry at the start of the list
        storedUsers.add(0, new EmployeeProfile(getResources().getString(R.string.quicklogin_label_name_login_newuser), ""));

        // Push data into EmployeePager view
        employeePager = new EmployeePager(storedUsers, dotHolder, this);
        viewPager.setAdapter(employeePager);
    }

    /**
     * Attaches the dot indicator to the pin pad. The pin length is set per user later in
     * useViewFlipperPincode.
     */
    private void initPincode() {

        pinLockView = findViewById(R.id.pin_lock_view);
        IndicatorDots indicatorDots = findViewById(R.id.indicator_dots);

        pinLockView.attachIndicatorDots(indicatorDots);

        indicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FIXED);
    }



    private void setupViewEvents() {

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleForgotPasswordDialog();
            }
        });

        tvNemId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent nemIdIntent = new Intent(LoginActivity.this, NemIdActivity.class);
                nemIdIntent.putExtra(KeyVariables.BASE_API_URL_KEY, baseUrl);
                // The request code lets onActivityResult recognise the NemID result and take over
                // the login from there.
                startActivityForResult(nemIdIntent, KeyVariables.NEM_ID_REQUEST_CODE);
            }
        });

        tvCloseWindow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ends the flow, mainly for validation mode, where this link is visible, and
                // reports it as cancelled.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }



    /**
     * Asks for an email address and requests a password reset for it. A failure opens the
     * no-contact guidance overlay instead of a toast.
     */
    private void handleForgotPasswordDialog(){
        String title = getString(R.string.quicklogin_alert_forgot_password_title);
        String message = getString(R.string.quicklogin_alert_forgot_password_message);
        String placeholder = getString(R.string.quicklogin_alert_forgot_password_textfield_placeholder);
        String okButton = getString(R.string.quicklogin_alert_login_error_ok);
        String cancelButton = getString(R.string.quicklogin_alert_smsvalidation_button_cancel);
        final CustomInputDialog dialog = new CustomInputDialog(this, title, message, placeholder);

        // The dialog cannot be cancelled, so it is closed only through one of its buttons.
        dialog.setCancelable(false);

        dialog.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
                String email = dialog.getInputValue();

                new LoginVolleyFeedHandles(LoginActivity.this, baseUrl).getPasswordReset(email, new NetworkListener<String>() {
                    @Override
                    public void onError(String errorMessage, int statusCode) {
                        buildNoContactOverlayMessage();
                    }

                    @Override
                    public void acceptResponse(String response) {
                        Toast.makeText(LoginActivity.this, getString(R.string.quicklogin_alert_forgot_password_success), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

        dialog.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
            }
        });

        dialog.show();
    }

    /**
     * Asks for the SMS code after postChallengeRequest succeeds, then sends it with the same
     * credentials. Each button re-enables the submit arrow first, because the request that led
     * here left it disabled.
     */
    private void handleChallengeCodeDialog(final String username, final String password){
        String title = getString(R.string.quicklogin_alert_smsvalidation_title);
        String message = getString(R.string.quicklogin_alert_smsvalidation_message);
        String placeholder = getString(R.string.quicklogin_alert_smsvalidation_placeholder);
        String okButton = getString(R.string.quicklogin_alert_smsvalidation_button_approve);
        String cancelButton = getString(R.string.quicklogin_alert_smsvalidation_button_cancel);
        final String resendEmailButton = getString(R.string.quicklogin_alert_smsvalidation_button_resend_as_mail);

        final CustomInputDialog dialog = new CustomInputDialog(this, title, message, placeholder);

        // Only digits are expected for the SMS code.
        dialog.setInputType(InputType.TYPE_CLASS_NUMBER);

        dialog.setCancelable(false);

        dialog.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
                reenableLoginSubmitButton();
                String challengeAnswer = dialog.getInputValue();
                sendChallengeAnswer(username, password, challengeAnswer);
            }
        });

        dialog.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
                reenableLoginSubmitButton();
            }
        });

        //Note: Neutral button click is additionally defined after the .show() call below

        dialog.setNeutralButton(resendEmailButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
            }
        });

        // In an AlertDialog the buttons exist only after show, and a View listener set on a button
        // replaces the default handler that would dismiss the dialog. The dialog therefore stays
        // open after a resend, and the user can still type the code.
        dialog.show().getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                dialog.getProgressBar().setVisibility(View.VISIBLE);
                reenableLoginSubmitButton();

                // Requests the code again by email. This call passes true as the third argument,
                // while the first challenge in postChallengeRequest passes false.
                new LoginVolleyFeedHandles(LoginActivity.this, baseUrl).postChallenge(username, password, true, new NetworkListener<String>() {
                    @Override
                    public void onError(String errorMessage, int statusCode) {
                        /*
                        Same error-codes as forgot password
                        Failed using wrong email: 406
                         */
                        if (statusCode == 406) {
                            String errorText = getString(R.string.quicklogin_alert_forgot_password_failed);
                            resetFormWithError(errorText);
                        } else {
                            String errorText = getString(R.string.quicklogin_alert_apierror_title_message);
                            resetFormWithError(errorText);
                        }

                        // The dialog's spinner is hidden on error and on success alike.
                        dialog.getProgressBar().setVisibility(View.GONE);
                    }

                    @Override
                    public void acceptResponse(String response) {
                        Toast.makeText(LoginActivity.this, getString(R.string.quicklogin_alert_smsvalidation_email_sent), Toast.LENGTH_SHORT).show();
                        dialog.getProgressBar().setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Shown after removeUserAfterLockout has deleted a locked-out user from the device.
     */
    private void handleClosedAccessMessageDialog(){

        String title = getString(R.string.quicklogin_alert_login_error_title);
        String message = getString(R.string.quicklogin_alert_too_many_login_attempts_message);
        String okButton = getResources().getString(R.string.quicklogin_alert_login_error_ok);

        CustomMessageDialog dialog = new CustomMessageDialog(this, title, message);

        dialog.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Reports true when either the Wi-Fi or the mobile network is connected or connecting. A
     * device without one of these types returns null for it, and that type is skipped.
     */
    public boolean isInternetStatusOn() {
        final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isConnected = false;

        if (connMgr != null) {
            final NetworkInfo wifiNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            final NetworkInfo mobileNetwork = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // A network type may be missing on the device, e.g. no mobile radio
            if ((wifiNetwork != null && wifiNetwork.isConnectedOrConnecting())
                    || (mobileNetwork != null && mobileNetwork.isConnectedOrConnecting())) {
                isConnected = true;
            }
        }

        return isConnected;
    }

    /**
     * Sets visibility at once, so a hidden spinner disappears right away, then fades the alpha.
     * The end listener applies the visibility again for this call's value, so the view ends in the
     * state last asked for.
     */
    private void showProgress(final boolean show) {

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Returns to the login form with the reverse slide. The pin pad is cleared so that digits
     * typed on the pincode screen are not kept.
     */
    private void useViewFlipperLogin() {
        setViewFlipperOutAnimation();
        pinLockView.resetPinLockView();
        viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.login_main_body_wrapper)));
    }

    /**
     * Shows the pincode screen for one user. The pad length follows that user's pincode length,
     * and the completion listener is rebound to this user, so it must be called again whenever the
     * user changes.
     */
    public void useViewFlipperPincode(EmployeeProfile user, String pincodeMessage) {
        setViewFlipperInAnimation();
        pinLockView.setPinLength(user.getPincodeLength());

        pincodeSubHeader.setText(pincodeMessage);
        setupPincodeListener(user);

        RoundedNetworkImageView profileImage = findViewById(R.id.pincode_profile_image);
        profileImage.setInitials(user.getInitials());
        profileImage.setDefaultImageColour(user.getDefaultProfileImageColour());

        // The image loads through the shared loader. The initials and colour set above belong to
        // the same view and are shown alongside it.
        profileImage.setImageUrl(user.getProfileImageUrl(), LoginVolleySingleton.getInstance().getImageLoader());

        viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.pincode_wrapper)));
    }

    /**
     * The library calls onComplete once the typed pin reaches the length set in
     * useViewFlipperPincode.
     */
    private void setupPincodeListener(final EmployeeProfile user) {

        pinLockView.setPinLockListener(new PinLockListener() {
            @Override
            public void onComplete(String pin) {

                if (createNewPincodeMode) {
                    handlePincodeFirstTimeCreation(pin);
                } else {
                    // Outside creation mode the pin serves as the password, with consent passed as
                    // true. The screen flips back to the login form at once while the request
                    // runs.
                    attemptLogin(user.getUsername(), pin, true);
                    useViewFlipperLogin();
                }
            }

            @Override
            public void onEmpty() {
                //Intentionally empty

            }

            @Override
            public void onPinChange(int pinLength, String intermediatePin) {
                //Intentionally empty

            }
        });
    }

    //Sets new Pincode
    private void handlePincodeFirstTimeCreation(String pincode) {

        //First try
        if (newPincodeFirstAttempt == -1 && newPincodeSecondAttempt == -1) {
            // The two attempt fields act as a state machine, with -1 meaning "not entered yet". For
            // example, entering 1234 sets first = 1234 and asks for confirmation. Entering 1234
            // again sets second = 1234, and the pin is sent to the server.
            newPincodeFirstAttempt = Integer.parseInt(pincode);
            // Clears the pad so that the same screen can take the confirmation entry.
            pincodeSubHeader.setText(getResources().getString(R.string.quicklogin_pin_controller_create_pin_confirm));
            pinLockView.resetPinLockView();
            return;
        }

        //Second try
        if (newPincodeFirstAttempt != -1 && newPincodeSecondAttempt == -1) {
            // The integer comparison is exact because both entries come from the same pad length.
            // For example, "0123" and "0123" both become 123. The string, with its leading zero,
            // is what gets posted.
            newPincodeSecondAttempt = Integer.parseInt(pincode);

            //Check if attempts match, then post to server
            if (newPincodeFirstAttempt != newPincodeSecondAttempt) {
                pincodeSubHeader.setText(getResources().getString(R.string.quicklogin_pin_controller_create_pin_no_match));
                // A mismatch resets both attempts to -1, so the next entry starts again as a first
                // attempt.
                completelyResetPincodeView();
            } else {
                //Success is only considered once the pincode is also posted to the server

                LoginVolleyFeedHandles pinVolleyFeed = new LoginVolleyFeedHandles(this, baseUrl);

                pinVolleyFeed.putPincode(pincode, new NetworkListener<String>() {
                    @Override
                    public void onError(String message, int statusCode) {
                        // With 403 the pincode counts as already set. The stored copy of this user
                        // is removed and the flow returns to the login form without resetting the
                        // attempts.
                        if (statusCode == 403) {
                            resetFormWithError(getResources().getString(R.string.quicklogin_alert_apierror_putpincode_already_set_message));
                            LoginPrefUtils.removeSingleStoredUser(EmployeeProfile.getInstance().getId());
                            useViewFlipperLogin();
                            return;
                        } else if (statusCode == 406) {
                            resetFormWithError(getResources().getString(R.string.quicklogin_alert_apierror_putpincode_numeric_only_message));
                        } else if (statusCode == 411) {
                            resetFormWithError(getResources().getString(R.string.quicklogin_alert_apierror_putpincode_incorrect_length_message));
                        } else {
                            resetFormWithError(getResources().getString(R.string.quicklogin_alert_apierror_title_message));
                            useViewFlipperLogin();
                            return;
                        }

                        // Reached only for 406 and 411. The user stays on the pincode screen and
                        // is asked to create a pin again from the first attempt.
                        completelyResetPincodeView();
                        pincodeSubHeader.setText(getResources().getString(R.string.quicklogin_pin_controller_create_pin));
                    }

                    @Override
                    public void acceptResponse(String response) {
                        // The profile set by getEmployeeMe is stored, refreshed as the current
                        // instance and selected in the pager, and the institution dialog then
                        // continues the login.
                        EmployeeProfile employeeProfile = EmployeeProfile.getInstance();
                        EmployeeProfile.setSelf(LoginPrefUtils.updateSingleUser(employeeProfile));

                        int currentPagerIndex = employeePager.addUserToList(employeeProfile);
                        viewPager.setCurrentItem(currentPagerIndex);

                        useViewFlipperLogin();
                        buildInstitutionSelectDialog();

                        createNewPincodeMode = false;

                        completelyResetPincodeView();

                    }
                });
            }
        }
    }

    private void completelyResetPincodeView(){

        // Returns to the first-attempt state of handlePincodeFirstTimeCreation and clears the
        // typed digits.
        newPincodeFirstAttempt = -1;
        newPincodeSecondAttempt = -1;

        pinLockView.resetPinLockView();
    }

    /**
     * The screen being shown slides in from the left and the old one leaves to the right. This is
     * used when going to the pincode screen.
     */
    private void setViewFlipperInAnimation() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_left);
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_right);
    }

    /**
     * The reverse direction, used when going back to the login form.
     */
    private void setViewFlipperOutAnimation() {
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_right);
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_left);
    }

    /**
     * Entry point for both password and pincode logins. A GUID stored under this user's key means
     * the device was registered after an earlier login (see sendInstanceGuid), so the SMS
     * challenge is skipped.
     */
    public void attemptLogin(String username, String password, boolean hasAllowedConsent) {

        showProgress(true);
        UtilsHelper.hideKeyboard(this);

        // Sets the shared key that loginWithoutChallenge, handleInstanceGuid and sendInstanceGuid
        // read later in the same flow.
        instanceGuidKey = getInstanceGuidKey(username);
        String storedInstanceGuid = LoginPrefUtils.getFromPrefs(LoginActivity.this, instanceGuidKey, null);

        if (storedInstanceGuid != null) {
            loginWithoutChallenge(username, password, hasAllowedConsent);
        } else {
            // hasAllowedConsent is not passed on here, and the challenge is always requested with
            // false.
            postChallengeRequest(username, password, false);
        }
    }

    /**
     * Posts the credentials together with the stored instance GUID and maps each failure status to
     * a message or a recovery step.
     */
    public void loginWithoutChallenge(final String username, final String password, boolean hasAllowedConsent) {

        LoginVolleyFeedHandles loginVolleyFeed = new LoginVolleyFeedHandles(LoginActivity.this, baseUrl);

        String instanceGuid = LoginPrefUtils.getFromPrefs(LoginActivity.this, instanceGuidKey, null);
        loginVolleyFeed.postLogin(username, password, hasAllowedConsent, instanceGuid, new NetworkListener<String>() {
            @Override
            public void onError(String errorMessage, int statusCode) {
                if (statusCode == 306) {
                    resetFormWithError(getString(R.string.quicklogin_alert_login_error_message));
                } else if (statusCode == 401) {
                    // For 401 the error text is read as a numeric code. Code 3 opens the
                    // wrong-password warning overlay with no toast, any other number gives the
                    // wrong-credentials toast, and text that is not a number falls back to the
                    // generic message.
                    try {
                        int errorCode = Integer.parseInt(errorMessage);

                        if (errorCode == 3) {
                            buildWrongPasswordWarningOverlayMessage();
                            resetForm();
                        } else {
                            resetFormWithError(getString(R.string.quicklogin_alert_wrong_userpass));
                        }

                    } catch (NumberFormatException e) {
                        resetFormWithError(getString(R.string.quicklogin_alert_login_error_message));
                    }
                } else if (statusCode == 403) {
                    // Hides the spinner first because removeUserAfterLockout does not do so on its
                    // success branch.
                    showProgress(false);
                    removeUserAfterLockout(username);
                } else if (statusCode == 406) {
                    resetFormWithError(getString(R.string.quicklogin_alert_login_error_message));
                } else if (statusCode == 409) {
                    // With 409 the stored GUID is dropped and the SMS challenge starts over, so a
                    // new GUID is registered once that login finishes.
                    instanceGuidKey = getInstanceGuidKey(username);
                    LoginPrefUtils.deleteFromPrefs(LoginActivity.this, instanceGuidKey);

                    postChallengeRequest(username, password, false);
                } else if (statusCode == 412) {
                    resetFormWithError(getString(R.string.quicklogin_alert_login_error_message));
                } else {
                    resetFormWithError(getString(R.string.quicklogin_alert_login_error_message));
                }
            }

            @Override
            public void acceptResponse(String response) {
                // For a login type other than these two, the callback does nothing.
                if (loginType.equals(LoginType.LOGIN)) {
                    getEmployeeMe();
                } else if (loginType.equals(LoginType.VALIDATION)) {
                    validateUser();
                }
            }
        });
    }

    /**
     * Loads the logged-in user's profile. It is reached after a password, pincode or SMS login in
     * LOGIN mode, and after a NemID token has been received.
     */
    public void getEmployeeMe() {

        LoginVolleyFeedHandles loginFeedHandles = new LoginVolleyFeedHandles(this, baseUrl);
        loginFeedHandles.getEmployeeMe(new NetworkListener<EmployeeProfile>() {
            @Override
            public void onError(String errorMessage, int statusCode) {
                // Status 575 has a message of its own about missing customer payment.
                if (statusCode == 575) {
                    resetFormWithError(getString(R.string.quicklogin_customer_payment_missing));
                } else {
                    resetFormWithError(getString(R.string.quicklogin_alert_login_error_message));
                }
            }

            @Override
            public void acceptResponse(EmployeeProfile employeeProfile) {
                if (employeeProfile != null) {
                    // Gives the profile a fresh random colour on each fetch, which is used as the
                    // fallback colour for its profile image.
                    RandomColor rndColor = new RandomColor();
                    int color = rndColor.randomColor();

                    employeeProfile.setDefaultProfileImageColour(color);
                    // From here on, EmployeeProfile.getInstance() returns this profile, and the
                    // pincode creation, institution dialog and result intent all read it.
                    EmployeeProfile.setSelf(employeeProfile);

                    handleInstanceGuid(employeeProfile);

                } else if (isNemidLogin){
                    resetFormWithError(getString(R.string.quicklogin_button_login_nemid_could_not_find_user));
                } else {
                    resetFormWithError(getString(R.string.quicklogin_alert_login_error_message));
                }
            }

        });
    }


    /**
     * With a GUID already stored, the user is saved and selected in the pager, and the flow goes
     * straight to institution selection. Without one, the server is asked for a new GUID, which
     * sendInstanceGuid then registers.
     */
    private void handleInstanceGuid(final EmployeeProfile employeeProfile) {

        showProgress(true);

        String instanceId = LoginPrefUtils.getFromPrefs(LoginActivity.this, instanceGuidKey, null);

        // Login with existing dataset
        if (instanceId != null) {
            EmployeeProfile.setSelf(LoginPrefUtils.updateSingleUser(employeeProfile));

            int currentPagerIndex = employeePager.addUserToList(employeeProfile); //Required for login screen ui usage later

            // Switches pages only when the index differs.
            if (currentPagerIndex != viewPager.getCurrentItem()) {
                viewPager.setCurrentItem(currentPagerIndex);
            }

            buildInstitutionSelectDialog();
            return;
        }

        LoginVolleyFeedHandles loginVolleyFeed = new LoginVolleyFeedHandles(LoginActivity.this, baseUrl);

        loginVolleyFeed.getInstanceGuid(new NetworkListener<String>() {

            @Override
            public void onError(String errorMessage, int statusCode) {
                reenableLoginSubmitButton();

                resetFormWithError(getString(R.string.quicklogin_alert_login_error_message));
            }

            @Override
            public void acceptResponse(String id) {
                sendInstanceGuid(id, employeeProfile);
            }
        });
    }

    /**
     * Registers the new GUID for this employee under the device name. Once that succeeds, it
     * stores the GUID locally, so the next login with this username skips the SMS challenge.
     */
    private void sendInstanceGuid(final String instanceId, final EmployeeProfile employeeProfile) {
        String deviceName = DeviceUtils.getDeviceName();

        LoginVolleyFeedHandles loginVolleyFeed = new LoginVolleyFeedHandles(LoginActivity.this, baseUrl);

        loginVolleyFeed.postInstanceGuid(employeeProfile.getId(), deviceName, instanceId, new NetworkListener<String>() {

            @Override
            public void onError(String errorMessage, int statusCode) {
                reenableLoginSubmitButton();
                resetFormWithError(getString(R.string.quicklogin_alert_login_error_message));
            }

            @Override
            public void acceptResponse(String response) {
                // The field is null when no username was typed in this activity, and in a NemID
                // login, so the key is then derived from the profile.
                if (instanceGuidKey == null){
                    instanceGuidKey = getInstanceGuidKey(employeeProfile.getUsername());
                }
                LoginPrefUtils.saveToPrefs(LoginActivity.this, instanceGuidKey, instanceId);


                //Users without a pincode are forced to create one before continuing
                if (!employeeProfile.doesHavePincode()) {

                    UtilsHelper.hideKeyboard(LoginActivity.this);

                    // The screen is flipped before the flag is set. This order works because the
                    // listener reads createNewPincodeMode only when a pin is completed.
                    useViewFlipperPincode(employeeProfile, getResources().getString(R.string.quicklogin_pin_controller_create_pin));

                    createNewPincodeMode = true; //Enables listener in setupPincodeListener to create new pincodes
                    // Clears any attempt digits left from an earlier creation that did not finish.
                    completelyResetPincodeView();
                    showProgress(false);

                } else {

                    EmployeeProfile.setSelf(LoginPrefUtils.updateSingleUser(employeeProfile));
                    int currentPagerIndex = employeePager.addUserToList(employeeProfile); //Required for login screen ui usage later
                    viewPager.setCurrentItem(currentPagerIndex);
                    buildInstitutionSelectDialog();
                }
            }
        });
    }

    /**
     * Ends a LOGIN-mode flow by choosing an institution. With none the form shows an error, with
     * exactly one it finishes at once without a dialog, and with several the user picks from a
     * list.
     */
    private void buildInstitutionSelectDialog() {

        final EmployeeProfile user = EmployeeProfile.getInstance();
        String dialogTitle = getString(R.string.quicklogin_picker_institution);
        String dialogOkButton = getString(R.string.quicklogin_picker_institution_confirm);
        String dialogCancelButton = getString(R.string.quicklogin_picker_institution_cancel);

        final List<String> institutionNameList = new ArrayList<String>();
        final List<Integer> institutionIdList = new ArrayList<Integer>();
        // These three lists are kept in the same order, so one checked position indexes all of
        // them.
        final List<String> institutionLandlingList = new ArrayList<>();

        InstitutionModel[] institutions = user.getInstitutions();

        if (institutions == null || institutions.length == 0) {
            resetFormWithError(getString(R.string.quicklogin_alert_no_institutions));
        } else if (!(institutions.length == 1)) {

            for (InstitutionModel institution : institutions) {
                institutionNameList.add(institution.getInstitutionName());
                institutionIdList.add(institution.getInstitutionId());
                institutionLandlingList.add(institution.getIntitutionLandingUrl());
            }

                final String[] institutionArray = institutionNameList.toArray(new String[0]);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);

                // Stays -1, which leaves no item checked, when there is no previous institution or
                // its name is not in the list. For example, with names [A, B, C] and a previous B,
                // item 1 is checked.
                int previouslySelectedIndex = -1;

                if (user.getPreviouslySelectedInstitution() != null) {
                    List<String> arrayList = Arrays.asList(institutionArray);
                    previouslySelectedIndex = arrayList.indexOf(user.getPreviouslySelectedInstitution().getInstitutionName());
                }

                builder.setSingleChoiceItems(institutionArray, previouslySelectedIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //no need to implement, selection is read when the positive button is clicked
                    }

                });


                // The positive listener is replaced once the dialog is shown. That way a click
                // with nothing checked leaves the dialog open instead of dismissing it.
                builder.setPositiveButton(dialogOkButton, null);


                builder.setNegativeButton(dialogCancelButton, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        reenableLoginSubmitButton();
                        dialog.dismiss();
                    }
                });

                builder.setTitle(dialogTitle);

                final AlertDialog institutionSelectDialog = builder.create();

                institutionSelectDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        Button positiveButton = institutionSelectDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                        positiveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reenableLoginSubmitButton();
                                int position = institutionSelectDialog.getListView().getCheckedItemPosition();
                                if (position != ListView.INVALID_POSITION) {
                                    int institutionId = institutionIdList.get(position);
                                    String institutionName = institutionNameList.get(position);
                                    String landingUrl = institutionLandlingList.get(position);

                                    // finish only schedules the activity's end, so the save and
                                    // dismiss below still run after this call.
                                    finishLoginFlowAndPassBackToMainApp(institutionId, institutionName, landingUrl);

                                    if (!skipPincodeCreation){
                                        saveLastUserToLogin(institutionId, user);
                                    }

                                    institutionSelectDialog.dismiss();

                                    showProgress(true);
                                }
                            }
                        });
                    }
                });

                institutionSelectDialog.show();
                showProgress(false);
        } else {

            // With one institution, the user is saved before the result is sent, which is the
            // reverse of the order in the multi-choice branch.
            InstitutionModel selectedInstitution = institutions[0];

            if (!skipPincodeCreation) {
                saveLastUserToLogin(selectedInstitution.getInstitutionId(), user);
            }

            finishLoginFlowAndPassBackToMainApp(selectedInstitution.getInstitutionId(), selectedInstitution.getInstitutionName(), selectedInstitution.getIntitutionLandingUrl());
        }
    }

    /**
     * A caller must match the literal result code 100. It is distinct from RESULT_OK, which
     * validateUser uses. The token comes from the request singleton that the login calls or the
     * NemID result filled.
     */
    private void finishLoginFlowAndPassBackToMainApp(int institutionId, String institutionName, String landingPageUrl) {
        Intent intent = new Intent();

        intent.putExtra(KeyVariables.LOGIN_TOKEN, LoginVolleySingleton.getInstance().getToken());
        intent.putExtra(KeyVariables.INSTITUTION_ID, institutionId);
        intent.putExtra(KeyVariables.INSTITUTION_NAME, institutionName);
        intent.putExtra(KeyVariables.USER_ID, EmployeeProfile.getInstance().getId());
        intent.putExtra(KeyVariables.LANDING_PAGE_URL, landingPageUrl);
        setResult(100, intent);

        finish();
    }

    /**
     * Records the chosen institution on the profile and stores the user's id, which initPager uses
     * to preselect this user next time.
     */
    private void saveLastUserToLogin(int selectedInstitutionId, EmployeeProfile employeeProfile){
        employeeProfile.setPreviouslySelectedInstitutionId(selectedInstitutionId);

        //Save User for next time
        LoginPrefUtils.updateSingleUser(employeeProfile);

        String userId = String.valueOf(employeeProfile.getId());
        LoginPrefUtils.saveToPrefs(LoginActivity.this, KeyVariables.LAST_USER_TO_LOGIN, userId);
    }

    /**
     * Only the new-user page at position 0 has the submit arrow that this call affects. On a
     * stored user's page nothing changes.
     */
    private void reenableLoginSubmitButton(){
        if (viewPager.getCurrentItem() == 0) {
            employeePager.setSubmitArrowEnabledStatus(true);
        }
    }

    /**
     * Called on 403 from the login. The username is lowercased to match the keys built by
     * getInstanceGuidKey and the comparison in getCurrentUserFromPager.
     */
    private void removeUserAfterLockout(String username) {

        username = username.toLowerCase();
        instanceGuidKey = getInstanceGuidKey(username);

        EmployeeProfile user = getCurrentUserFromPager(username);

        // When the user is found in the pager, the stored GUID and the stored profile are deleted
        // and the page is removed. When no page matches, the user just sees a wrong-credentials
        // toast.
        if (user != null && username.equals(user.getUsername().toLowerCase())) {
            LoginPrefUtils.deleteFromPrefs(LoginActivity.this, instanceGuidKey);
            LoginPrefUtils.removeSingleStoredUser(user.getId());

            employeePager.removeUserFromList(user);
            employeePager.notifyDataSetChanged();

            handleClosedAccessMessageDialog();

        } else {
            resetFormWithError(getString(R.string.quicklogin_alert_wrong_userpass));
        }

    }

    private void resetForm() {
        reenableLoginSubmitButton();
        showProgress(false);
    }

    /**
     * Restores the form after a failure and clears isNemidLogin, so a later password login is not
     * treated as NemID.
     */
    private void resetFormWithError(String message) {
        reenableLoginSubmitButton();
        showProgress(false);
        isNemidLogin = false;
        Toast.makeText(LoginActivity.this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Success path for VALIDATION mode, which returns RESULT_OK with no extras.
     */
    private void validateUser() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Builds the help overlay shown when a password reset fails. The first page highlights no view
     * and holds both of the first steps. When NemID is available, a second page highlights the
     * NemID link.
     */
    private void buildNoContactOverlayMessage() {

        List<HighlightPageContent> step1Contents = new ArrayList<>();
        List<HighlightPageContent> step2Contents;
        List<HighlightPageContent> step3Contents;

        //Step 1
        HighlightPageContent step1Message = new HighlightPageContent(getString(R.string.quicklogin_alert_highlight_overlay_no_contact_info_message), getString(R.string.quicklogin_alert_highlight_overlay_no_contact_info_button));
        step1Message.setTextTitle(getString(R.string.quicklogin_alert_highlight_overlay_no_contact_info_header));
        step1Contents.add(step1Message);

        //Step 2
        HighlightPageContent step2Message = new HighlightPageContent(getString(R.string.quicklogin_alert_highlight_overlay_no_contact_info_step2_message), getString(R.string.quicklogin_alert_highlight_overlay_no_contact_info_step2_button));

        // Without NemID there is no second page, so step two takes the button text that step three
        // would otherwise carry.
        if (!hasNemId) {
            step2Message.setTextButton(getString(R.string.quicklogin_alert_highlight_overlay_no_contact_info_step3_button));
        }

        step1Contents.add(step2Message);

        //Step 1 Page
        HighlightPage firstPage = new HighlightPage(null, step1Contents);
        List<HighlightPage> allPages = new ArrayList<>();
        allPages.add(firstPage);

        //Step 3
        if (hasNemId) {
            step3Contents = new ArrayList<>();
            HighlightPageContent step3Message = new HighlightPageContent(getString(R.string.quicklogin_alert_highlight_overlay_no_contact_info_step3_message), getString(R.string.quicklogin_alert_highlight_overlay_no_contact_info_step3_button));
            step3Contents.add(step3Message);

            //Step 3 Page
            HighlightPage secondPage = new HighlightPage(tvNemId, step3Contents);
            allPages.add(secondPage);
        }

        overlayController = new OverlayController(this, allPages);
        overlayController.showOverlay();
    }

    /**
     * One-page warning overlay, shown when a 401 login error carries code 3.
     */
    private void buildWrongPasswordWarningOverlayMessage() {

        List<HighlightPageContent> stepContents = new ArrayList<>();

        HighlightPageContent step1Message = new HighlightPageContent(getString(R.string.quicklogin_alert_highlight_overlay_3_wrong_attempts_message), getString(R.string.quicklogin_alert_highlight_overlay_3_wrong_attempts_button));
        step1Message.setTextTitle(getString(R.string.quicklogin_alert_highlight_overlay_3_wrong_attempts_header));
        stepContents.add(step1Message);

        HighlightPage firstPage = new HighlightPage(null, stepContents);
        List<HighlightPage> allPages = new ArrayList<>();
        allPages.add(firstPage);

        overlayController = new OverlayController(this, allPages);
        overlayController.showOverlay();
    }

/**
 * NEM_ID_REQUEST_CODE matches the NemID launch in setupViewEvents.
 */
@Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // instanceGuidKey is cleared so that sendInstanceGuid derives the key from the fetched
        // profile's username. The returned token is placed in the request singleton for
        // getEmployeeMe and for the final result intent.
        if (requestCode == KeyVariables.NEM_ID_REQUEST_CODE && resultCode == RESULT_OK && data != null){
            isNemidLogin = true;
            instanceGuidKey = null;
            String loginToken = data.getStringExtra(KeyVariables.LOGIN_TOKEN);

            LoginVolleySingleton loginVolleySingleton = LoginVolleySingleton.getInstance();
            loginVolleySingleton.setToken(loginToken);

            showProgress(true);

            // Rest of process is similar to normal Login
            getEmployeeMe();
        }
    }

    /**
     * Opens the home screen in a new task. This activity stays in place, so in LOGIN mode the back
     * key cannot return to the caller.
     */
    public void minimizeApp(){
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        startActivity(startMain);
      }

    /**
     * Asks the server to send an SMS code for these credentials and opens the code dialog when it
     * succeeds. The progress shown here is hidden again by every outcome.
     */
    public void postChallengeRequest(final String username, final String password, boolean hasAllowedConsent) {

        LoginVolleyFeedHandles loginFeedHandles = new LoginVolleyFeedHandles(LoginActivity.this, baseUrl);

        showProgress(true);
        loginFeedHandles.postChallenge(username, password, hasAllowedConsent, new NetworkListener<String>() {
            @Override
            public void onError(String errorMessage, int statusCode) {
                if (statusCode == 401) {
                    resetFormWithError(getString(R.string.quicklogin_alert_wrong_userpass));
                } else if (statusCode == 402) {
                    // For 402 the message is built from a format string that contains the customer
                    // name from the launch extras.
                    String customer = String.format(getString(R.string.login_sms_not_available), customerName);
                        resetFormWithError(customer);
                } else if (statusCode == 406) {
                    String errorText = getString(R.string.quicklogin_alert_forgot_password_failed);
                    resetFormWithError(errorText);
                } else {
                    resetFormWithError(getString(R.string.quicklogin_alert_login_error_message));
                }
            }

            @Override
            public void acceptResponse(String response) {
                showProgress(false);
                handleChallengeCodeDialog(username, password);
            }
        });
    }

    /**
     * Sends the typed SMS code. On success it continues exactly as loginWithoutChallenge does, by
     * login type.
     */
    public void sendChallengeAnswer(final String username, final String password, String challengeAnswer) {

        showProgress(true);
        LoginVolleyFeedHandles loginVolleyFeed = new LoginVolleyFeedHandles(LoginActivity.this, baseUrl);

        loginVolleyFeed.putChallenge(username, password, challengeAnswer, new NetworkListener<String>() {
            @Override
            public void onError(String errorMessage, int statusCode) {
                // Status 403 means a wrong code and 410 an expired one, and each has its own
                // message.
                if (statusCode == 401) {
                    resetFormWithError(getString(R.string.quicklogin_alert_wrong_userpass));
                } else if (statusCode == 403) {
                    resetFormWithError(getString(R.string.quicklogin_alert_smsvalidation_wrong_code));
                } else if (statusCode == 410) {
                    resetFormWithError(getString(R.string.quicklogin_alert_smsvalidation_expired_code));
                } else {
                    resetFormWithError(getString(R.string.quicklogin_alert_login_error_message));
                }
            }

            @Override
            public void acceptResponse(String response) {
                if (loginType.equals(LoginType.LOGIN)) {
                    getEmployeeMe();
                } else if (loginType.equals(LoginType.VALIDATION)) {
                    validateUser();
                }
            }
        });
    }

    /**
     * Expects a name that is already lowercased. Entries with a null username are skipped, and the
     * first entry whose lowercased name matches is returned.
     */
    private EmployeeProfile getCurrentUserFromPager(String userName) {
        List<EmployeeProfile> users = employeePager.getAllItems();

        for (EmployeeProfile user : users) {
            if (user.getUsername() != null && user.getUsername().toLowerCase().equals(userName)) {
                return user;
            }
        }

        // If no profile matches username - probably new user - return null
        return null;
    }

    /**
     * Builds the preferences key for a user's instance GUID, with the username lowercased so that
     * different capitalisations share one key. For example, "User7" gives
     * "user7_instance_guid_post_pincode".
     */
    private String getInstanceGuidKey(String username){
        return  username.toLowerCase() +  "_instance_guid_post_pincode";
    }
}
