package com.jalrono.lib.auth.common;

import com.jalrono.lib.auth.login.mmx.MmxResponse;
import com.jalrono.lib.auth.signup.model.UserPhone;
import com.jalrono.lib.utils.JsonValues;
import com.jalrono.lib.utils.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthResponseParser {

    /**
     * Returns null for empty input or bad JSON. Otherwise it returns AuthError, MmxResponse or
     * AuthResponse. Callers must check which type came back.
     */
    public static AuthResult parse(String response) {
        boolean valid = StringUtils.isNotEmpty(response);
        try {
            if (valid) {
                JSONObject jsonObject = new JSONObject(response);
                // Errors are checked first, so a response holding both errors and data yields only
                // the AuthError.
                if (JsonValues.hasValue(jsonObject, "errors")) {
                    JSONObject error = jsonObject.getJSONObject("errors");
                    return new AuthError(error.getInt("code"), error.getString("message"));
                }
                // "data" is required. When it is missing, a JSONException is thrown and the result
                // is null.
                JSONObject data = new JSONObject(response).getJSONObject("data");
                AuthResponse loginResponse = new AuthResponse();
                // When access_token is present, the contactNumber branch is skipped even if that
                // key exists too.
                if (JsonValues.hasValue(data, "access_token")) {
                    loginResponse.setAccessToken(JsonValues.getString(data, "access_token"));
                } else if (JsonValues.hasValue(data, "contactNumber")) {
                    JSONObject contactNumber = JsonValues.getJSONObject(data, "contactNumber");
                    // The country code comes from the "ad" object, not from contactNumber.
                    // userPhone stays null unless number, countryCode and prefix are present.
                    JSONObject addressCodeObject = JsonValues.getJSONObject(data, "ad");
                    UserPhone userPhone = null;
                    if (JsonValues.hasValue(contactNumber, "number") &&
                            JsonValues.hasValue(addressCodeObject, "countryCode") &&
                            JsonValues.hasValue(contactNumber, "prefix")) {
                        userPhone = new UserPhone(JsonValues.getString(contactNumber, "prefix"),
                                JsonValues.getString(addressCodeObject, "countryCode"),
                                JsonValues.getString(contactNumber, "number"));
                    }
                    return new MmxResponse(JsonValues.getString(data, "fn"),
                            JsonValues.getString(data, "ln"),
                            JsonValues.getString(data, "token"),
                            userPhone);
                }
                // Optional fields are set only when present, so absent keys keep 0, false or null.
                if (JsonValues.hasValue(data, "expires_in")) {
                    loginResponse.setExpiresIn(JsonValues.getLong(data, "expires_in"));
                }
                if (JsonValues.hasValue(data, "otp")) {
                    loginResponse.setOtp(JsonValues.getBoolean(data, "otp"));
                }
                if (JsonValues.hasValue(data, "uid")) {
                    loginResponse.setUid(JsonValues.getString(data, "uid"));
                }

                if (JsonValues.hasValue(data, "accounts")) {
                    Map<Integer, AccountInfo> accounts = new HashMap<>();
                    JSONObject accountJson = JsonValues.getJSONObject(data, "accounts");
                    // Account keys must be decimal integers: "3" becomes map key 3. parseInt
                    // throws NumberFormatException otherwise, which is not a JSONException and
                    // propagates out of parse.
                    Iterator<?> keys = accountJson.keys();
                    while (keys.hasNext()) {
                        String accountName = (String) keys.next();
                        // Each account value must be a JSON object, or the cast fails.
                        JSONObject accountData = (JSONObject) accountJson.get(accountName);
                        AccountInfo account = new AccountInfo();

                        if (JsonValues.hasValue(accountData, "email")) {
                            account.setEmail(JsonValues.getString(accountData, "email"));
                        }
                        if (JsonValues.hasValue(accountData, "hash")) {
                            account.setHash(JsonValues.getString(accountData, "hash"));
                        }
                        if (JsonValues.hasValue(accountData, "token")) {
                            account.setToken(JsonValues.getString(accountData, "token"));
                        }
                        if (JsonValues.hasValue(accountData, "mobile")) {
                            account.setMobile(JsonValues.getString(accountData, "mobile"));
                        }
                        if (JsonValues.hasValue(accountData, "rfCode")) {
                            account.setRfCode(JsonValues.getString(accountData, "rfCode"));
                        }
                        if (JsonValues.hasValue(accountData, "name")) {
                            account.setName(JsonValues.getString(accountData, "name"));
                        }
                        if (JsonValues.hasValue(accountData, "pId")) {
                            account.setPId(JsonValues.getString(accountData, "pId"));
                        }
                        if (JsonValues.hasValue(accountData, "uId")) {
                            account.setUid(JsonValues.getString(accountData, "uId"));
                        }
                        if (JsonValues.hasValue(accountData, "expiryTime")) {
                            account.setExpiryTime(JsonValues.getLong(accountData, "expiryTime"));
                        }
                        if (JsonValues.hasValue(accountData, "mobileVerified")) {
                            account.setMobileVerified(
                                    JsonValues.getBoolean(accountData, "mobileVerified"));
                        }

                        if (JsonValues.hasValue(accountData, "rfToken")) {
                            account.setRfToken(JsonValues.getString(accountData, "rfToken"));
                        }
                        // This key is upper-case "SCOPE", unlike its neighbours.
                        if (JsonValues.hasValue(accountData, "SCOPE")) {
                            account.setScope(JsonValues.getString(accountData, "SCOPE"));
                        }
                        if (JsonValues.hasValue(accountData, "tokenType")) {
                            account.setTokenType(JsonValues.getString(accountData, "tokenType"));
                        }
                        // Keys "1" and "01" map to the same Integer. The one iterated later
                        // replaces the earlier entry.
                        accounts.put(Integer.parseInt(accountName), account);
                    }

                    loginResponse.setAccounts(accounts);
                }

                if (JsonValues.hasValue(data, "info")) {
                    UserInfo userInfo = new UserInfo();
                    JSONObject info = JsonValues.getJSONObject(data, "info");
                    if (JsonValues.hasValue(info, "fn")) {
                        userInfo.setFirstName(JsonValues.getString(info, "fn"));
                    }
                    if (JsonValues.hasValue(info, "name")) {
                        userInfo.setName(JsonValues.getString(info, "name"));
                    }
                    if (JsonValues.hasValue(info, "ln")) {
                        userInfo.setLastName(JsonValues.getString(info, "ln"));
                    }
                    if (JsonValues.hasValue(info, "email")) {
                        userInfo.setEmail(JsonValues.getString(info, "email"));
                    }
                    if (JsonValues.hasValue(info, "mobile")) {
                        userInfo.setPhoneNumber(JsonValues.getString(info, "mobile"));
                    }
                    if (JsonValues.hasValue(info, "prefix")) {
                        userInfo.setPrefix(JsonValues.getString(info, "prefix"));
                    }
                    if (JsonValues.hasValue(info, "isPhNoVerified")) {
                        userInfo.setPhoneVerified(
                                JsonValues.getBoolean(info, "isPhNoVerified"));
                    }

                    // "places" is read from data, not from info, and only when info is present.
                    if (JsonValues.hasValue(data, "places")) {
                        userInfo.setPlaces(JsonValues.getJSONObject(data, "places"));
                    }

                    loginResponse.setInfo(userInfo);
                }
                return loginResponse;
            }
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        return null;
    }
}
