/*
 * Each constant's name() is used as an Intent or IntentFilter action string, so renaming a
 * constant changes which broadcasts match it. valueOf() throws IllegalArgumentException for a
 * string that names no constant.
 */
package com.allator.loaders;

/**
 * Names of the local broadcasts the loaders send and of the AppmallService actions. Only name()
 * and valueOf() are used.
 */
public enum ActionsEnum {
    /**
     * Constants are grouped by area, one line per group. Matching goes by name, so their order and
     * ordinals carry no meaning.
     */
    Alert, Exit, Percent, StopSplash, OpenUserMenu, ShowLogin,
    CheckUpdates, LoadServiceData, Yabonus,
    LoadMap, LoadMapFloor, LoadRoute,
    LoadPlaces, LoadPlaceDetails, LoadPlacePreview, LoadPlaceCategories, LoadPlaceTypes, RatingSet,
    LoadOffers, LoadOfferDetails, LoadOfferTypes,
    LoadBonuses, LoadBonusDetails, BonusRequest, BonusActivate, Fortune,
    LoadAvailabledFavorites, LoadUserFavorites, LoadUserDisliked,
    GuestCreate, Register, Login, RestorePassword,
    LoadUserAccount, LoadUserAccount2, UpdateUserAccount, LoadAvatar, LoadDiscountCard,
    LoadUserSubscriptions, UpdateUserSubscriptions,
    LoadTransaction, LoadBonusTransaction,
    LoadServiceOrders, LoadServiceOrderDetails, BookService, CancelService,
    SaveParking, CheckParking, GetLift,
    FeedbackSend, SendInvite, CheckInvite,
    LoadReceipt, SendReceipt, SendVideo, VerifyQR, ValidateReceipt, ConfirmReceipt
}
