/*
 * Serializable institution entry read from JSON through Gson: an id, a name and a landing URL,
 * each mapped from its own JSON key. EmployeeProfile matches on the id when restoring a previous
 * selection and sorts by the name.
 */
package dk.velberel.commonmodules.logincomponent.models.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class InstitutionModel implements Serializable {
    @SerializedName("InstitutionId")
    public int institutionId;

    /**
     * EmployeeProfile.getInstitutions sorts by this value using compareTo.
     */
    @SerializedName("InstitutionName")
    public String institutionName;

    @SerializedName("InstitutionLandingUrl")
    public String intitutionLandingUrl;

    public int getInstitutionId() {
        return institutionId;
    }

    public String getInstitutionName() {
        return institutionName;
    }

    public String getIntitutionLandingUrl() {
        return intitutionLandingUrl;
    }

    public void setInstitutionId(int institutionId) {
        this.institutionId = institutionId;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    public void setIntitutionLandingUrl(String intitutionLandingUrl) {
        this.intitutionLandingUrl = intitutionLandingUrl;
    }
}
