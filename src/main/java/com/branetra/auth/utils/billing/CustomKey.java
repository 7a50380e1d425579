/*
 * Stores keys in two parts. Each constant here holds the leading part, and key(...) appends a
 * trailing part supplied by the caller. KeySecurity holds the trailing parts under the same names
 * as these constants, and MiscUtils joins CustomKey.HAZ with KeySecurity.HAZ. The enum does
 * nothing beyond storing the first part and concatenating, and it keeps no state that changes.
 */
package com.branetra.auth.utils.billing;

public enum CustomKey {

    /**
     * Constants differ only in the leading text they store; key does no check that the trailing
     * part passed in belongs to the same name, so pairing them correctly is up to the caller.
     */
    HAZ("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAha9I6cnl/R9uXQ8oz3fqr4uCgyh6aO6925lvhvo9SjaHVBem0izXMOeyfEVoWEwy3w2nIFp0dNzgZsbcWDUV8pFD+Kf8EJSfOYLTQEdPzi3IKWgcVfInUshp1C+WME1umq9Iv0KAQ3X7YeffEzdo4wt/SFZJldnmIJw8joQO/eFOUQ986/pwErV3x/0l2WxA93GQ7xDH2LAB/vBB/c+eLBBL9TrpBPSkdzKhiPaRfDJQs6sCP"),
    KN("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1FksxHwXaO3INPiFN2BnJ5T9BIQZfDhdmwOU1HhzZjC8gRXRkid0OaY/wwntWwZIXs/MxvaAM27sl6C8Pe0d+7N8GW0otpGC05aF2/QXYygy/OVmHOlMsh4aYQj84jZJWrUTLtbDmu/qIe2DiAD4iKK1YcifTLHtssrRMZzNnccTD6mxWfuZvbjzvI7l01cWDduTfkyVK9T4EgQxJUB5CFiPegeUZx8BbcLC+SkUfb6Tf+FhnF"),
    GT("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjBcdr/08+FR2OTkvdsAkMnca8qF5nCvzdvfptbpyRrXYp7LJVhjaH/3VME68dPS1Kxj2fDfuii1CoJJDEsbl+V0kyQ4EAdTTGmEiGaZLupFRtcgQxthwrT6U+zz0WdMpVf2vSyMbNQSq8l5qIrVhC9c7SEY2hIOp+Ap3NzLxaxeqmznhIK4Q2wP7pnwtM2LT/1vtSe7a0Hp6Tb8IVeAr00WxN5tJcfQPtKjd9eFhz9JevoraY"),
    LN("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjBfeKIqIyasDWlxzQu/505YccQqHzxGthX7aUcItp6NEnEIBLhqeQZBK2ZxjdEg5Fk2by6oxsVQam2hZMhiyOdtaA2y41oVsd/7Br/jZGPI+/poQDzl+hzn+sXTRebWaRHRnSgbj47Ut6SEnKTJNOSjxiVvySt1aiUMaejAprXZOFx1ojxOBJNajiV9ck/51"),
    NP("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAha9I6cnl/R9uXQ8oz3fqr4uCgyh6aO6925lvhvo9SjaHVBem0izXMOeyfEVoWEwy3w2nIFp0dNzgZsbcWDUV8pFD+Kf8EJSfOYLTQEdPzi3IKWgcVfInUshp1C+WME1umq9Iv0KAQ3X7YeffEzdo4wt/SFZJldnmIJw8joQO/eFOUQ986/"),
    OZ("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo230qfvZDio05MLEc4H6AsqTw1wMc2pmR4ukxKsW4wl+McgPBybZ4uzP82T6I4tRKbOBxbktGf/42Y8sHlJP7PTvrNg61UKAF3Qm4EjBbc68J53CYQOO7fHPxzIAn8J9iASlP/wqiXq5Ys8zc5BxVgWW7m4FgE/q6nCCI9qpdDlMgRvqbEn7Wkg8E"),
    SN("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsLNbJly5Ck3LkeBVX4WK5muicZomAWudXp+eMSvPzinhEz9s3QLm4GeOeJPPUFwHwZpWImMKll0sqg7ViotNJBSkXDW1hNiyujOkYgTh/DPujGHzxc+/VLfisaMXepm0RCcWKvETvaZd0/4al8e+8b41FkizugsKAsy/Set0+NN2Kv0ZLG8vqM/"),
    MAZ("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0Ho9GKtMbj1i0aaZposTOm/bCgjd8f76bAS4c4VGeBnc5NdiG3+enwk7c30SuSElK9lVVjvafakz8GjQjUTQ4Mmmnij+mSgI1pd4x5/Ix+OK4O+CLPye7chu4TY/23lL4OhQPpv2hw+pulRUPbKhyFtjDTX4WNN5TxtHXuE1dj1qUg2UbnkW9s6gFfPpUUJHMEE/02Tlnt382027XMmc5vwV9fsr24lOO3o8gno2dS2D01D7J"),
    LVZ("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0uuvHtViDYEcyhuZ9y8jy3n6O4u58wyWsa6dS6Ix9A6aVCMlre3egG4DWJ5NO4mDnM1kfZdMS1T0wEyOqTZ1Umwqxyto3/kRKixWnEv79cMykWUsubuLgyEjteLfZ6DEFvjS7Obz9DJIIGMpFdUOVhiV5rDQTIRJGyqL/yjHuvFLAs2UZcWE8NyJMuErcECUdYtRH2WVTVJt9s"),
    DNN("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0diEey43OKqjKWYrj9GBsuJphj4enFDAwK9pYhk268qUe+1wrgCcxt1ibkNirxXQMyoiqVRhHve5fM0PTWejYyoa1z3d0VTSYCxRdAMlRghc+wwP8HaPFDrE+2wod5C945BwvXnt5HIADNlI3Rhv0XBpx+XgFBljzeqFXNxNcXM1XCTAs64wAWRZXNBe");

    /**
     * Set once per constant at construction; since enum constants are single shared instances,
     * this value is shared app-wide.
     */
    private final String keyFirstPart;

    /**
     * Enum constructors are private, so only the constant declarations above call this.
     */
    private CustomKey(String keyFirstPart) {
        this.keyFirstPart = keyFirstPart;
    }

    /**
     * Plain concatenation, first part then argument: a constant holding "AB" with key("XY")
     * returns "ABXY"; a null argument appends "null", following Java string concatenation.
     */
    public String key(String keyLastPart) {
        return this.keyFirstPart + keyLastPart;
    }

}
