/*
 * Supplies the ViewPager pages of a login screen, one per profile in a shared employee list. A
 * profile with id 0 gets a page with username and password fields, and its arrow sends the trimmed
 * input to LoginActivity.attemptLogin. Every other profile gets a page whose remove icon drops
 * that user and whose tap opens the pincode flow. addUserToList and removeUserFromList change the
 * list and stored users, move the dot indicator and call notifyDataSetChanged. Because
 * getItemPosition returns POSITION_NONE, every page is then rebuilt from the list.
 */
package dk.velberel.commonmodules.logincomponent.components;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.randomcolor.RandomColor;

import dk.velberel.commonmodules.logincomponent.R;
import dk.velberel.commonmodules.logincomponent.activities.LoginActivity;
import dk.velberel.commonmodules.logincomponent.api.LoginVolleySingleton;
import dk.velberel.commonmodules.logincomponent.api.image.RoundedNetworkImageView;
import dk.velberel.commonmodules.logincomponent.models.profile.EmployeeProfile;
import dk.velberel.commonmodules.logincomponent.utils.LoginPrefUtils;
import dk.velberel.commonmodules.logincomponent.utils.ViewUtils;
import dk.velberel.commonmodules.logincomponent.utils.helpers.UtilsHelper;

import java.util.List;

public class EmployeePager extends PagerAdapter {
    /**
     * Held by reference with no copy, so adding or removing users here also changes the list the
     * caller passed in.
     */
    public final List<EmployeeProfile> employeeList;
    /**
     * Captured once at construction and never updated; getCount reads the live list size instead.
     */
    public final int employeeCount;
    public LinearLayout dotHolder;
    /**
     * Set only when a placeholder page is built, and replaced by each rebuild of that page;
     * setSubmitArrowEnabledStatus acts on whichever arrow was stored last.
     */
    public ImageView ivSigninArrow;
    public final Context context;

    public EmployeePager(List<EmployeeProfile> employeeList, LinearLayout dotHolder, Context context) {
        this.employeeList = employeeList;
        this.employeeCount = employeeList.size();
        this.dotHolder = dotHolder;
        this.context = context;
    }

    /**
     * Clears the field after reading it, so each submit attempt empties the password box even when
     * validation then fails.
     */
    private String getPassword(View mainContainer) {
        EditText edPassword = mainContainer.findViewById(R.id.edittext_login_component_password);
        String password = edPassword.getText().toString().trim();
        edPassword.getText().clear();
        return password;
    }

    private String getUsername(View mainContainer) {
        EditText edUsername = mainContainer.findViewById(R.id.edittext_login_component_username);
        return edUsername.getText().toString().trim();
    }

    /**
     * TextUtils.isEmpty is true for null or zero length; because both inputs are trimmed first, a
     * value of only spaces is rejected.
     */
    private boolean hasValidInputs(String username, String password) {
        return !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    // If user is in the process of adding a new user, we show the username and password fields and the submitArrow, and hide the removeUser icon.
    private void setupNewUserLogin(final View mainContainer, LinearLayout metaImageContainer, ImageView ivRemoveUser) {
        ivRemoveUser.setVisibility(View.GONE);

        // Assumes the container sits in a RelativeLayout; WRAP_CONTENT lets it grow to fit the
        // login fields.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) metaImageContainer.getLayoutParams();
        layoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        metaImageContainer.setLayoutParams(layoutParams);

        mainContainer.findViewById(R.id.edittext_login_component_username).setVisibility(View.VISIBLE);
        mainContainer.findViewById(R.id.password_and_submitbutton_container).setVisibility(View.VISIBLE);

        ivSigninArrow = mainContainer.findViewById(R.id.imageview_login_component_arrow_signin);
        ivSigninArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing unless the adapter was built with a LoginActivity as its
                // context.
                if (context instanceof LoginActivity) {
                    final boolean isInternetConnection = ((LoginActivity) context).isInternetStatusOn();
                    if(isInternetConnection == true){
                        String username = getUsername(mainContainer);
                        // The password is read and cleared before validation, so a missing
                        // username still wipes it.
                        String password = getPassword(mainContainer);
                        if (hasValidInputs(username, password)) {
                            // Disabled before the login attempt, so further taps do nothing until
                            // setSubmitArrowEnabledStatus(true) is called.
                            setSubmitArrowEnabledStatus(false);
                            ((LoginActivity) context).attemptLogin(username, password, false);
                        }
                    } else {
                        Toast.makeText(context, context.getResources().getString(R.string.quicklogin_alert_no_internet), Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    // Adds the user to the internal list and stored users if not already there, then updates the dot indicator.
    public int addUserToList(EmployeeProfile employee) {
        // The lookup is by id and yields -1 when no profile matches. For example, with three users
        // a new one is stored, appended at index 3, and the indicator shows four dots with the
        // fourth selected.
        int positionOfUser = UtilsHelper.indexOfUserProfileInUserProfileList(employeeList, employee.getId());

        // The person is not already in the list, so we add him at the end and select the position.
        if (positionOfUser == -1) {
            LoginPrefUtils.updateSingleUser(employee);
            employeeList.add(employee);
            positionOfUser = employeeList.size() - 1;
        }

        // For a user already in the list nothing is stored or added; only the dot moves to that
        // user's index.
        ViewUtils.changeDot(employeeList.size(), dotHolder, positionOfUser, true);

        notifyDataSetChanged();
        return positionOfUser;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    public List<EmployeeProfile> getAllItems() {
        return employeeList;
    }

    @Override
    public int getCount() {
        return employeeList.size();
    }

    public EmployeeProfile getItemAtPosition(int position) {
        return employeeList.get(position);
    }

    /**
     * POSITION_NONE makes the ViewPager destroy and re-instantiate every page after
     * notifyDataSetChanged, so pages never show a removed or shifted profile.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View viewLayout = inflater.inflate(R.layout.employee_pager_container_layout, null);

        final TextView tvName = viewLayout.findViewById(R.id.pagerNameView);
        final ImageView ivRemoveUser = viewLayout.findViewById(R.id.imageview_employee_pager_container_remove_user);

        final LinearLayout metaImageContainer = viewLayout.findViewById(R.id.employee_meta_image_container);
        // Empties the container before the image layout is added, so each built page holds exactly
        // one image view.
        metaImageContainer.removeAllViews();

        final View imageLayout = inflater.inflate(R.layout.employee_pager_image_layout, null);

        final EmployeeProfile finalEmployee = employeeList.get(position);

        // An employee with id 0 is the placeholder for adding a new user, so we show the login fields and hide the removeUser icon.
        if(finalEmployee.getId() == 0){
            setupNewUserLogin(viewLayout, metaImageContainer, ivRemoveUser);
        }

        // For stored users, the removeUser icon removes the user and tapping the page asks for the pincode.
        else {

            ivRemoveUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeUserFromList(finalEmployee);
                }
            });

            viewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((LoginActivity) context).useViewFlipperPincode(finalEmployee, context.getResources().getString(R.string.quicklogin_pin_controller_verify_pin_for_login));
                }
            });
        }

        RoundedNetworkImageView userProfileImage = imageLayout.findViewById(R.id.pagerImageView);

        tvName.setText(finalEmployee.getName());

        // This branch checks the position, not the id: only the page at index 0 gets the generic
        // icon. Other pages show initials on a colour; a stored colour of 0 means unset, so a
        // random one is picked. It is not written back to the profile, so it can change on each
        // rebuild.
        if (position != 0) {
            userProfileImage.setInitials(finalEmployee.getInitials());
            int defaultImageColour = finalEmployee.getDefaultProfileImageColour();
            userProfileImage.setDefaultImageColour(defaultImageColour == 0 ? new RandomColor().randomColor() : defaultImageColour);
        } else {
            userProfileImage.setDefaultImageResId(R.drawable.user_representaton_icon);
        }
        userProfileImage.setImageUrl(finalEmployee.getProfileImageUrl(), LoginVolleySingleton.getInstance().getImageLoader());
        metaImageContainer.addView(imageLayout);

        ((ViewPager) container).addView(viewLayout, 0);
        return viewLayout;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        // The object returned by instantiateItem is the page view itself, so identity comparison
        // is enough.
        return view == obj;
    }

    /**
     * List.remove uses equals, which EmployeeProfile does not override, so the same instance held
     * in the list must be passed. Afterwards the last dot is selected: removing one of four users
     * leaves three dots with index 2 selected.
     */
    public void removeUserFromList(EmployeeProfile employee) {
        LoginPrefUtils.removeSingleStoredUser(employee.getId());
        employeeList.remove(employee);
        ViewUtils.changeDot(employeeList.size(), dotHolder, employeeList.size() -1, true);
        notifyDataSetChanged();
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    public void setSubmitArrowEnabledStatus(Boolean b){
        ivSigninArrow.setEnabled(b);
    }
}
