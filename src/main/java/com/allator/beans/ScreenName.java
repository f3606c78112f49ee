/*
 * Ten screen constants with no fields or behaviour of their own; each stands for one page.
 */
package com.allator.beans;

/**
 * Screen names reported to analytics.
 */
public enum ScreenName {
    InfoPage,
    RouteResultPage,
    ProfilePage,
    FeedbackPage,
    MyBonusesPage,
    OfferPage,
    TransactionsPage,
    BonusPage,
    SubscriptionPage,
    PlacePage
}
