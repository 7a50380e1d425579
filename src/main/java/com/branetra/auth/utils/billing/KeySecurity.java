/*
 * Holds the trailing parts of keys, one String per name matching a CustomKey constant, for
 * CustomKey.key to append to that constant's leading part. Interface fields are implicitly public,
 * static and final, so these are compile-time constants that any class can reference without
 * implementing the interface.
 */
package com.branetra.auth.utils.billing;

public interface KeySecurity {

    /**
     * MiscUtils.computePublicKey appends this HAZ part to the leading part stored in
     * CustomKey.HAZ.
     */
    public static final String HAZ = "po1pzJxQT+XCz6yZMhUvnhr+M2goPGT/77Gmk4C3g7/fr38VkEl5dNqnHySR31Ib67X9vvut7+zFb/a4Qc7DifDNXyuL4fsSuHjpwIDAQAB";
    /**
     * Each name pairs with the CustomKey constant of the same name; this pairing is a naming
     * convention, and nothing in the code enforces it.
     */
    public static final String KN = "QKFoDN7BDiAlPv+PdMjd6831jDcBmo3buZJ9TuZYI7iQhS/1yZqb2SC5ohLee/tHU0D8S5lsqnbAHNnHa+9rEd/woOjc3G4nnZxwIDAQAB";
    public static final String GT = "cq9So/RQwFbJm5HRNtZV0mjABLnDa9Bxn81xLcPZO/IWkalgHGBLtbbN5RpoqMxJIDZsIB7AJZ0SnCkNYra7yWoHAroJmXgnas7UwIDAQAB";
    public static final String LN = "QrgkOnKCxHhgfRzrSGpQxkGdXNHhCX/RmhFnP/a7rLqS2Vmkj/9pj4MXoUolXwverVvIS4N1g7GIYHnXUjVzKx0p1l+t+X/WJPY/u6QUANtLhhxeS+mpZPSc0HK1kzVR1+o9nHh//DC/hchZkbrgswIDAQAB";
    public static final String NP = "pwErV3x/0l2WxA93GQ7xDH2LAB/vBB/c+eLBBL9TrpBPSkdzKhiPaRfDJQs6sCPpo1pzJxQT+XCz6yZMhUvnhr+M2goPGT/77Gmk4C3g7/fr38VkEl5dNqnHySR31Ib67X9vvut7+zFb/a4Qc7DifDNXyuL4fsSuHjpwIDAQAB";
    public static final String OZ = "3pBBmcrSuFu8bsVUA9wySuLjJyqHNPeneBFTVe0SzwSe8bABTZlToP2DRzjZWFb5bqr50aQKnBTm/eTqg8KDnFXo5kOk0a8HsRukVj0wWdZrkCZjez8vtqhYHBUp5jYnwbifx0+OD1Md+OiUIpamvbZi+lanQIDAQAB";
    public static final String SN = "wHnJVf75dTLoXdTlIlvNCaE4yz+R7nkbU0oKfaYhSifGEKYPj4MoaOEmcvkmwt/kFuY+dafkIhO5+hcENxlUBpsDDIFR5Oc7XUNh7rR7Adm3EOK99aN2xXYrcw+IFHRnqW2ahLDCQah4csRFAls7ITZPk+SV+pwIDAQAB";
    public static final String MAZ = "wo1o17V1Yvt3nczU2s18rQ9v2CkAVrWEGJCtMZrdkJFdiGlrkXE+PhxnaYsE8Xo6G1xkvXYbfJttUbn8/ELoJ9sy4/4Ec4MHLlvFwIDAQAB";
    public static final String LVZ = "3g4SLh7jK0aGYfgOx3/Gi9953S3zwstsLER/ur5+Z4QUZ3OsdYAWAPRnHAzOTesvREOWee5NhwBakMdl9dXSeDZALA+Bt52dBzPw9+eTp+hgx0jvvHuB+tgQuZK4BNTyE2K98uTQIDAQAB";
    public static final String DNN = "04hffRAm1TV5zCxS7vhZEuQIJ9BP9z/XaLWQ1BmZIF+NxdhEWkvaVIrWX91XXiU70osSxACoyi/J8i+gLrEDlGNN5/lb0sZOzQb/s3bzpuOjwDdjuuw2+iNOGAdF4sPI5AToHEUVsMoGqv4ONGBbwTZCXQIDAQAB";

}
