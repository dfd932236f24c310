/*
 * Maps the server's gender codes "0" to "3" onto constants, and converts between constants and
 * their localized labels in the gender_options string array, whose positions follow the ordinals.
 */
package pro.theboard.network.data.models.profile;

import com.sydalio.android.Sydalio;
import com.google.gson.annotations.SerializedName;
import com.lapioworks.cards.R;

import pro.theboard.BoardApp;

public enum Gender {

    @SerializedName("0")
    Not_selected,

    @SerializedName("1")
    Male,

    @SerializedName("2")
    Female,

    @SerializedName("3")
    Other;


    private final static int NOT_SELECTED_VALUE = 0;

    public String getTranslatedName() {
        // Indexes the array by ordinal plus NOT_SELECTED_VALUE, so Male (ordinal 1) reads entry 1.
        return Sydalio.getStringArray(BoardApp.Companion.getContext().getResources(), R.array.gender_options)[(this.ordinal() + NOT_SELECTED_VALUE)];
    }

    public static Gender getGenderByName(String name) {
        String[] genderArray = Sydalio.getStringArray(BoardApp.Companion.getContext().getResources(), R.array.gender_options);
        // Checks the name against the Male, Female and Other labels in turn; any other text,
        // including the label at position 0, yields Not_selected.
        if (genderArray[Male.ordinal()].equals(name)) {
            return Male;
        }
        if (genderArray[Female.ordinal()].equals(name)) {
            return Female;
        }

        if (genderArray[Other.ordinal()].equals(name)) {
            return Other;
        }
        return Not_selected;
    }

    public static int getTranslatedNameId(String name) {
        Gender gender = getGenderByName(name);
        if (gender == null) {
            return -1;
        } else {
            // Returns the matched constant's ordinal, e.g. the Female label gives 2.
            return gender.ordinal();
        }
    }

}
