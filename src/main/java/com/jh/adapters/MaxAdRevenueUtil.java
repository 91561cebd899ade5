/*
 * Works out which placement id to report with a MAX ad's revenue, and which ads have revenue worth
 * reporting. getReportPid picks a path by the ad's network name. BidMachine and Amazon placements
 * are looked up among the child configs registered for the ad unit. Chartboost, ironSource, Verve
 * and HyBid placements get the ad-zone type appended. Any other network keeps its own placement.
 * Both lookup helpers use the same matching rules. When the manager has no configs for the ad unit
 * id, they fall back to its maxChildConfigs.
 */
package com.jh.adapters;

import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.jh.config.DAUAdmobChildConfig;
import com.jh.config.DAUAdzBaseConfig;
import com.jh.sdk.DAUAdzManager;

import java.util.Map;

public class MaxAdRevenueUtil {
    /**
     * Compared with MaxAd.getRevenuePrecision() through equals, so matching is exact and
     * case-sensitive.
     */
    private static final String TYPE_DEFINED = "publisher_defined";
    private static final String TYPE_ESTIMATED = "estimated";
    private static final String TYPE_EXACT = "exact";
    private static final String TYPE_UNDEFINED = "undefined";

    /**
     * Returns the second comma-separated part of virId from the first matching child config, or ""
     * when nothing matches; with several matches, whichever the map yields first wins.
     */
    private static String getAmazonReportPid(MaxAd ad, DAUAdzBaseConfig adzBaseConfig, boolean oldReward, String mediationId) {
        Map<String, DAUAdmobChildConfig> childConfigs = DAUAdzManager.getInstance().getVirIds(mediationId);
        if (childConfigs == null) {
            childConfigs = DAUAdzManager.getInstance().maxChildConfigs;
        }
        // The parent platform id to match is 859 when oldReward is set and 760 otherwise.
        int platId = 760;
        if (oldReward) {
            platId = 859;
        }
        String amazonPid = "";
        for (Map.Entry<String, DAUAdmobChildConfig> entry : childConfigs.entrySet()) {
            DAUAdmobChildConfig childConfig = entry.getValue();
            // Both ids match either exactly or through their hundreds prefix under integer
            // division, so 82001 / 100 == 820 matches just as 820 does.
            if ((childConfig.platformId / 100 == 820 || childConfig.platformId == 820) &&
                    childConfig.adzId.equals(adzBaseConfig.adzId) &&
                    (childConfig.pPlatId / 100 == platId || childConfig.pPlatId == platId)) {

                // A matching config whose virId has no comma is skipped, and the scan goes on.
                if (childConfig.virId.contains(",")) {
                    String[] vidArray = childConfig.virId.split(",");
                    amazonPid = vidArray[1];
                    return amazonPid;
                }
            }
        }
        return amazonPid;
    }

    /**
     * Uses the same matching as the Amazon lookup but accepts platformId 870 or 869, and takes the
     * first comma-separated part of virId instead of the second.
     */
    private static String getBidMachineReportPid(MaxAd ad, DAUAdzBaseConfig adzBaseConfig, boolean oldReward, String mediationId) {
        Map<String, DAUAdmobChildConfig> childConfigs = DAUAdzManager.getInstance().getVirIds(mediationId);
        if (childConfigs == null) {
            childConfigs = DAUAdzManager.getInstance().maxChildConfigs;
        }
        int platId = 760;
        if (oldReward) {
            platId = 859;
        }

        String bidMachinePid = "";
        for (Map.Entry<String, DAUAdmobChildConfig> entry : childConfigs.entrySet()) {
            DAUAdmobChildConfig childConfig = entry.getValue();
            if ((childConfig.platformId / 100 == 870 || childConfig.platformId == 870 || childConfig.platformId / 100 == 869 || childConfig.platformId == 869) &&
                    childConfig.adzId.equals(adzBaseConfig.adzId) &&
                    (childConfig.pPlatId / 100 == platId || childConfig.pPlatId == platId)) {

                if (childConfig.virId.contains(",")) {
                    String[] vidArray = childConfig.virId.split(",");
                    String vid = vidArray[0];
                    // The part is kept only when it ends in "0" plus adzType; with adzType 2,
                    // "x02" is accepted and "x12" is not, and the scan continues.
                    if (vid.endsWith("0" + adzBaseConfig.adzType)) {
                        bidMachinePid = vid;
                        return bidMachinePid;
                    }

                }
            }
        }
        return bidMachinePid;
    }

    /**
     * True only for estimated-precision revenue from a network whose lower-cased name contains
     * "facebook".
     */
    public static boolean isFacebook(MaxAd maxAd) {
        if (maxAd == null) return false;
        return maxAd.getRevenuePrecision().equals(TYPE_ESTIMATED) && maxAd.getNetworkName().toLowerCase().contains("facebook");
    }

    public static boolean isAdmob(MaxAd maxAd) {
        if (maxAd == null) return false;
        // Unlike the other two checks, any revenue precision is accepted here.
        return maxAd.getNetworkName().toLowerCase().contains("google");
    }

    public static boolean isAmazon(MaxAd maxAd) {
        if (maxAd == null) return false;
        return maxAd.getRevenuePrecision().equals(TYPE_DEFINED) && maxAd.getNetworkName().toLowerCase().contains("amazon");
    }


    /**
     * True for exact revenue of any network, and also for the three network cases above, which
     * would otherwise not count; false for null.
     */
    public static boolean needUpRevenue(MaxAd maxAd) {
        if (maxAd == null) return false;
        return maxAd.getRevenuePrecision().equals(TYPE_EXACT)||isFacebook(maxAd) || isAmazon(maxAd) || isAdmob(maxAd);
    }


    /**
     * ad must be non-null. Network names are matched case-insensitively by substring and tested in
     * order, so a name containing both "bidmachine" and "amazon" takes the BidMachine path.
     */
    public static String getReportPid(MaxAd ad, DAUAdzBaseConfig adzBaseConfig, boolean oldReward) {
        String networkName = ad.getNetworkName();
        String networkPlacement = ad.getNetworkPlacement();


        String mediationId = ad.getAdUnitId();
        if (networkName.toLowerCase().contains("bidmachine")) {
            networkPlacement = getBidMachineReportPid(ad, adzBaseConfig, oldReward, mediationId);
        } else if (networkName.toLowerCase().contains("amazon")) {
            networkPlacement = getAmazonReportPid(ad, adzBaseConfig, oldReward, mediationId);
        } else if (networkName.toLowerCase().contains("chartboost") || networkName.toLowerCase().contains("ironsource") || networkName.toLowerCase().contains("verve") || networkName.toLowerCase().contains("hybid")) {
            // An empty placement is returned unchanged; "abc" with adzType 3 becomes "abc3".
            if (!TextUtils.isEmpty(networkPlacement)) {
                networkPlacement = networkPlacement + adzBaseConfig.adzType;
            }
        }
        return networkPlacement;
    }
}
