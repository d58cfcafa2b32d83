/*
 * Employee record read from JSON through Gson, with login data, pincode details and a list of
 * institutions. Two fields have no annotation, the default image colour and the previously chosen
 * institution; Gson still writes them under their field names, so they survive a round trip. A
 * static self field holds one shared profile, created empty when getInstance first finds it null.
 */
package dk.velberel.commonmodules.logincomponent.models.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;

public class EmployeeProfile implements Serializable {
    @SerializedName("HasPincode")
    public boolean hasPincode;

    @SerializedName("Id")
    public int id;

    @SerializedName("Institutions")
    public InstitutionModel[] institutions;

    @SerializedName("Name")
    public String name;

    @SerializedName("ProfileImageUrl")
    public String profileImageUrl;

    @SerializedName("Username")
    public String username;

    @SerializedName("PincodeLength")
    public int pincodeLength;

    //A default profile image colour. This is stored here, so the profile image keeps this colour every time it is called upon.

    public int defaultProfileImageColour;

    // The previously selected institution, if any.
    public InstitutionModel previouslySelectedInstitution;

    public EmployeeProfile() {
    }

    /**
     * Sets id 0, the value EmployeePager treats as the add-new-user page.
     */
    public EmployeeProfile(String name, String profileImageUrl) {
        this.id = 0;
        this.name = name;
        this.profileImageUrl = profileImageUrl;
    }

    public boolean doesHavePincode() {
        return hasPincode;
    }

    public int getDefaultProfileImageColour() {
        return defaultProfileImageColour;
    }

    public int getId() {
        return id;
    }

    /**
     * Uses the first letter of the first and last words after trimming and upper-casing. For
     * example, " jens peter hansen" gives "JH" and "anna" gives "A". Null, empty or all-space
     * names give "".
     */
    public String getInitials() {
        if(name == null) {
            return "";
        }
        String[] nameParts = name.trim().toUpperCase().split(" ");
        if(!nameParts[0].isEmpty()) {
            if(nameParts.length == 1) {
                return nameParts[0].substring(0,1);
            } else {
                return nameParts[0].substring(0,1) +
                        nameParts[nameParts.length -1].substring(0,1);
            }
        } else {
            return "";
        }
    }

    /**
     * Sorts the stored array in place on every call, by case-sensitive name order, and returns
     * that same array.
     */
    public InstitutionModel[] getInstitutions() {
        // We sort them alphabetically
        if (institutions.length > 0) {
            Arrays.sort(institutions, new Comparator<InstitutionModel>() {
                @Override
                public int compare(InstitutionModel ins1, InstitutionModel ins2) {
                    return ins1.getInstitutionName().compareTo(ins2.getInstitutionName());
                }
            });
        }
        return institutions;
    }

    public String getName() {
        return name;
    }

    public int getPincodeLength() {
        return pincodeLength;
    }

    public InstitutionModel getPreviouslySelectedInstitution() {
        return previouslySelectedInstitution;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getUsername() {
        return username;
    }

    public void setDefaultProfileImageColour(int defaultProfileImageColour){
        this.defaultProfileImageColour = defaultProfileImageColour;
    }

    /**
     * The loop does not stop at the first match, so with duplicate ids the last one wins; if no id
     * matches, the earlier selection stays.
     */
    public void setPreviouslySelectedInstitutionId(int maybePreviousInstitutionId) {

        for (InstitutionModel institution : institutions) {
            if(institution.getInstitutionId() == maybePreviousInstitutionId) {
                this.previouslySelectedInstitution = institution;
            }
        }
    }

    public static EmployeeProfile self;

    /**
     * Lazily creates an empty profile (id 0, null name) the first time; setSelf can replace it at
     * any point.
     */
    public static EmployeeProfile getInstance() {
        if (self == null) {
            self = new EmployeeProfile();
        }
        return self;
    }

    public static void setSelf(EmployeeProfile self) {
        EmployeeProfile.self = self;
    }

}
