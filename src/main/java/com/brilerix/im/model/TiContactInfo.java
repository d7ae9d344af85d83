/*
 * Holds a contact record whose annotated fields are serialized by id, plus display helpers. Both
 * constructors go through setNickName, which also derives nameIndex from the first character
 * through PYDic. getName picks the first non-empty of alias, nickname and contact name, falling
 * back to the user id. The gender labels are read from app resources in the static block, so
 * loading the class needs the BrilerixApplication instance.
 */
package com.brilerix.im.model;

import com.brilerix.R;
import com.brilerix.application.BrilerixApplication;
import com.brilerix.ticommon.tiutil.TiFieldAnnotation;
import com.brilerix.utils.Consts;
import com.brilerix.utils.PYDic;

import java.util.ArrayList;

public class TiContactInfo {
    @TiFieldAnnotation(id = 1)
    public long userId;
    @TiFieldAnnotation(id = 2)
    public String contactName;
    @TiFieldAnnotation(id = 3)
    public String nickName;
    @TiFieldAnnotation(id = 4)
    public int gender;
    @TiFieldAnnotation(id = 5)
    public String title;
    @TiFieldAnnotation(id = 6, fieldtype = TiFieldAnnotation.TiFieldType.StringArray)
    public ArrayList<String> department;
    @TiFieldAnnotation(id = 7)
    public String company;
    @TiFieldAnnotation(id = 8)
    public long birthday;
    @TiFieldAnnotation(id = 9)
    public String pictureUrl;
    @TiFieldAnnotation(id = 10)
    public String mainPhone;
    @TiFieldAnnotation(id = 11, fieldtype = TiFieldAnnotation.TiFieldType.StringArray)
    public ArrayList<String> phoneArray;
    @TiFieldAnnotation(id = 12, fieldtype = TiFieldAnnotation.TiFieldType.StringArray)
    public ArrayList<String> mainEmail;
    @TiFieldAnnotation(id = 13, fieldtype = TiFieldAnnotation.TiFieldType.StringArray)
    public ArrayList<String> emailArray;
    @TiFieldAnnotation(id = 14)
    public String region;
    @TiFieldAnnotation(id = 15)
    public String status;
    @TiFieldAnnotation(id = 16)
    public String aliasName;

    public long dateTime;
    public boolean needLoad;
    /**
     * Overwritten by both constructors through setNickName; assigning nickName directly leaves
     * nameIndex unchanged.
     */
    public Character nameIndex = '*';

    public int mute;

    private final static int MALE = 1;
    private final static int FEMALE = 2;
    private final static int UNKNOWN = 0;

    /**
     * Indexed by gender code; index 0 holds an empty string.
     */
    private static String[] Gender;
    public int flag;

    static {
        Gender = new String[3];
        Gender[FEMALE] = BrilerixApplication.getInstance().getString(R.string.gender_female);
        Gender[MALE] = BrilerixApplication.getInstance().getString(R.string.gender_male);
        Gender[UNKNOWN] = "";
    }

    public String getGender() {
        // Codes other than 1 and 2 map to the empty label, which keeps the array index in range.
        if (gender == MALE || gender == FEMALE)
            return Gender[gender];
        return Gender[UNKNOWN];
    }

    public TiContactInfo() {
        setNickName(null);
    }

    public TiContactInfo(String nickName) {
        setNickName(nickName);
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setNickName(String nickName) {
        // Null or empty gives an empty nickname and index '#'.
        if (nickName == null || nickName.isEmpty()) {
            this.nickName = "";
            nameIndex = '#';
        } else {
            this.nickName = nickName;
            if (nickName.length() > 0) {
                char sp = nickName.charAt(0);
                // The list index comes from the first character as mapped by PYDic.getChar.
                nameIndex = PYDic.getChar(sp);
            }
        }
    }

    public String getName() {
        // Example: alias null, nickname "", contactName "Lee" gives "Lee"; with all three empty
        // the user id digits are returned.
        if (aliasName != null && aliasName.length() > 0)
            return aliasName;
        if (nickName != null && nickName.length() > 0)
            return nickName;
        if (contactName != null && contactName.length() > 0)
            return contactName;
        return String.valueOf(userId);
    }

    public String getPicUrl() {
        if (this.pictureUrl != null && this.pictureUrl.length() > 0) {
            // A stored relative path gets Consts.PREFIX_FILE_URL in front; no path gives an empty
            // string.
            return Consts.PREFIX_FILE_URL + this.pictureUrl;
        }
        return "";
    }

    public String getDepartmentAndTitle() {
        StringBuilder sB = new StringBuilder();
        // Only the first department is used, joined to the title with "-". Example:
        // ["Sales","Ops"] and "Lead" give "Sales-Lead"; a title alone gives "Lead".
        if (department != null && department.size() > 0) {
            sB.append(department.get(0));
        }

        if (title != null && title.length() > 0) {
            if (sB.length() > 0) {
                sB.append("-");
            }
            sB.append(title);
        }

        return sB.toString();

    }
}
