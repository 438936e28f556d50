/*
 * Public string fields for loyaltyCard, earned points, points to next reward, tier.
 */
package com.dornevex.net.json.replies;

public class LoyaltyCard {
    public String loyaltyCard;
    public String earnedPoints;
    public String pointsToNextReward;
    public String tier;
}
