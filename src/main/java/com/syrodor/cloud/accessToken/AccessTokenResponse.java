/*
 * Holds an access token, a name and an array of fund previews. The constructor calls clear, so the
 * token and name read as empty strings rather than null until they are filled.
 * getNumberOfIssuingFunds counts the previews whose permission is owner or editor.
 */
package com.syrodor.cloud.accessToken;

import android.support.annotation.NonNull;

import com.syrodor.Constants;
import com.syrodor.cloud.Response;
import com.syrodor.cloud.accessToken.data.RFundPreview;

public class AccessTokenResponse extends Response {

    private String access_token;
    private String name;

    private RFundPreview [] funds;

    public AccessTokenResponse() {
        clear();
    }

    public void clear() {
        access_token = "";
        name = "";
    }

    @NonNull
    @Override
    public String toString() {
        return "access_token:[" + access_token + "] name:[" + name + "]";
    }

    public String getAccessToken() { return access_token; }

    public String getName() { return name; }

    public int getNumberOfIssuingFunds() {
        // A null funds array counts as zero funds instead of throwing.
        int len = (funds != null) ? funds.length : 0;
        int count = 0;
        for (int i = 0; i < len; i++) {
            RFundPreview f = funds[i];
            // The test ignores case and is called on the constants, so a preview whose permission
            // is null simply does not match.
            if (Constants.PERMISSION_OWNER.equalsIgnoreCase(f.getPermission()) || Constants.PERMISSION_EDITOR.equalsIgnoreCase(f.getPermission())) {
                count++;
            }
        }
        return count;
    }
}
