// Stand-in for the push service SDK's take-off options (the SDK is not available here).
package com.urbanairship;

public class AirshipConfigOptions {
    public boolean inProduction;
    public String productionAppKey;
    public String productionAppSecret;
    public String developmentAppKey;
    public String developmentAppSecret;
    public String gcmSender;
    public boolean autoLaunchApplication;
}
