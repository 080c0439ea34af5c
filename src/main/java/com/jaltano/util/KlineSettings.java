/*
 * Stores chart display choices in the app's private "config" preferences file: which candle
 * periods and indicators are switched on, the selected period, and each indicator's numeric
 * inputs. Each setter and getter pair works on one key, and contract keys carry a CONTRACT_ prefix
 * that spot keys lack, so the two sets never overwrite each other. Every setter saves through its
 * own editor with apply(), so getters see the new value at once while the disk write happens
 * later. Boolean getters return false for a key that was never written.
 */
package com.jaltano.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.jaltano.app.AppHolder;

public class KlineSettings {
    private static String klineDataSaveName = "KlineDataSave";

    /**
     * Needs AppHolder.getApp() to be set before the first call. Android caches
     * SharedPreferences per file name, so opening it on every call does not reread the file.
     */
    public static SharedPreferences getPreferences() {
        // The fixed name "config" means every key here shares one file with anything else stored
        // under that name.
        return AppHolder.getApp().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    //合约 k线参数
    public static void setContractKline15m(boolean karMenuStyle) {
        // Each period flag is stored on its own: turning one on does not clear the others, so
        // several can read true at once.
        getPreferences().edit().putBoolean("CONTRACT_KLINE_15M", karMenuStyle).apply();
    }

    public static boolean isContractKline15m() {
        // An unset flag reads false, so before any write every contract period reads as off.
        return getPreferences().getBoolean("CONTRACT_KLINE_15M", false);
    }

    public static void setContractKline1h(boolean karMenuStyle) {
        // Each setter opens its own editor, so changing several flags means several separate
        // apply() calls, not one grouped write.
        getPreferences().edit().putBoolean("CONTRACT_KLINE_1H", karMenuStyle).apply();
    }

    public static boolean isContractKline1h() {
        return getPreferences().getBoolean("CONTRACT_KLINE_1H", false);
    }

    public static void setContractKline4h(boolean karMenuStyle) {
        // Key names are string literals repeated in each setter and getter; renaming one side only
        // makes the getter read a different key and return its default.
        getPreferences().edit().putBoolean("CONTRACT_KLINE_4H", karMenuStyle).apply();
    }

    public static boolean isContractKline4h() {
        return getPreferences().getBoolean("CONTRACT_KLINE_4H", false);
    }

    public static void setContractKline1d(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("CONTRACT_KLINE_1D", karMenuStyle).apply();
    }

    public static boolean isContractKline1d() {
        return getPreferences().getBoolean("CONTRACT_KLINE_1D", false);
    }

    public static void setContractKline1m(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("CONTRACT_KLINE_1M", karMenuStyle).apply();
    }

    public static boolean isContractKline1m() {
        // CONTRACT_KLINE_1M and CONTRACT_KLINE_1MON are distinct keys, so the 1m and 1mon flags do
        // not collide.
        return getPreferences().getBoolean("CONTRACT_KLINE_1M", false);
    }

    public static void setContractKline5m(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("CONTRACT_KLINE_5M", karMenuStyle).apply();
    }

    public static boolean isContractKline5m() {
        return getPreferences().getBoolean("CONTRACT_KLINE_5M", false);
    }

    public static void setContractKline30m(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("CONTRACT_KLINE_30M", karMenuStyle).apply();
    }

    public static boolean isContractKline30m() {
        return getPreferences().getBoolean("CONTRACT_KLINE_30M", false);
    }

    public static void setContractKline12h(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("CONTRACT_KLINE_12H", karMenuStyle).apply();
    }

    public static boolean isContractKline12h() {
        return getPreferences().getBoolean("CONTRACT_KLINE_12H", false);
    }

    public static void setContractKline1w(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("CONTRACT_KLINE_1W", karMenuStyle).apply();
    }

    public static boolean isContractKline1w() {
        // The flag is returned as stored; nothing here checks it against the value saved under
        // CONTRACT_KLINE_PERIOD.
        return getPreferences().getBoolean("CONTRACT_KLINE_1W", false);
    }

    public static void setContractKline1mon(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("CONTRACT_KLINE_1MON", karMenuStyle).apply();
    }

    public static boolean isContractKline1mon() {
        return getPreferences().getBoolean("CONTRACT_KLINE_1MON", false);
    }

    public static void setContractKlinePeriod(int period) {
        // The period is stored as a raw int with no range check, so any value, including zero or a
        // negative one, is written as given.
        getPreferences().edit().putInt("CONTRACT_KLINE_PERIOD", period).apply();
    }

    public static int getContractKlinePeriod() {
        // Returns 1 when no contract period was saved.
        return getPreferences().getInt("CONTRACT_KLINE_PERIOD", 1);
    }

    //合约指标参数
    public static void setContractKlineFenshi(boolean karMenuStyle) {
        // Indicator toggles follow the same pattern as the period flags: one boolean key each,
        // default false, each set on its own.
        getPreferences().edit().putBoolean("CONTRACT_KLINE_FENSHI", karMenuStyle).apply();
    }

    public static boolean isContractKlineFenshi() {
        return getPreferences().getBoolean("CONTRACT_KLINE_FENSHI", false);
    }

    public static void setContractKlineMa(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("CONTRACT_KLINE_MA", karMenuStyle).apply();
    }

    public static boolean isContractKlineMa() {
        return getPreferences().getBoolean("CONTRACT_KLINE_MA", false);
    }

    public static void setContractKlineEma(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("CONTRACT_KLINE_EMA", karMenuStyle).apply();
    }

    public static boolean isContractKlineEma() {
        return getPreferences().getBoolean("CONTRACT_KLINE_EMA", false);
    }

    public static void setContractKlineBoll(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("CONTRACT_KLINE_BOLL", karMenuStyle).apply();
    }

    public static boolean isContractKlineBoll() {
        return getPreferences().getBoolean("CONTRACT_KLINE_BOLL", false);
    }

    public static void setContractKlineMainHide(boolean karMenuStyle) {
        // The hide flag is a separate key, so setting it leaves the stored MA, EMA and BOLL flags
        // as they were.
        getPreferences().edit().putBoolean("CONTRACT_KLINE_MAIN_HIDE", karMenuStyle).apply();
    }

    public static boolean isContractKlineMainHide() {
        return getPreferences().getBoolean("CONTRACT_KLINE_MAIN_HIDE", false);
    }

    public static void setContractKlineMacd(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("CONTRACT_KLINE_MACD", karMenuStyle).apply();
    }

    public static boolean isContractKlineMacd() {
        return getPreferences().getBoolean("CONTRACT_KLINE_MACD", false);
    }

    public static void setContractKlineKdj(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("CONTRACT_KLINE_KDJ", karMenuStyle).apply();
    }

    public static boolean isContractKlineKdj() {
        // Each key holds only one type, and getBoolean throws ClassCastException when the same
        // name was written as another type, so a key name may be reused only with the same type.
        return getPreferences().getBoolean("CONTRACT_KLINE_KDJ", false);
    }

    public static void setContractKlineRsi(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("CONTRACT_KLINE_RSI", karMenuStyle).apply();
    }

    public static boolean isContractKlineRsi() {
        return getPreferences().getBoolean("CONTRACT_KLINE_RSI", false);
    }

    public static void setContractKlineSubHide(boolean karMenuStyle) {
        // Like the main hide flag, this key does not change the stored MACD, KDJ or RSI flags.
        getPreferences().edit().putBoolean("CONTRACT_KLINE_SUB_HIDE", karMenuStyle).apply();
    }

    public static boolean isContractKlineSubHide() {
        return getPreferences().getBoolean("CONTRACT_KLINE_SUB_HIDE", false);
    }

    //现货K线参数
    public static void setKlinePeriod(int period) {
        // KLINE_PERIOD is a separate key from CONTRACT_KLINE_PERIOD, so changing the spot period
        // leaves the contract one as it was.
        getPreferences().edit().putInt("KLINE_PERIOD", period).apply();
    }

    public static void setKline1m(boolean karMenuStyle) {
        // Spot period flags match the contract ones but use keys without the prefix; KLINE_1M and
        // KLINE_1MON are distinct.
        getPreferences().edit().putBoolean("KLINE_1M", karMenuStyle).apply();
    }

    public static boolean isKline1m() {
        return getPreferences().getBoolean("KLINE_1M", false);
    }

    public static void setKline15m(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_15M", karMenuStyle).apply();
    }

    public static boolean isKline15m() {
        return getPreferences().getBoolean("KLINE_15M", false);
    }

    public static void setKline1h(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_1H", karMenuStyle).apply();
    }

    public static boolean isKline1h() {
        return getPreferences().getBoolean("KLINE_1H", false);
    }

    public static void setKlineFenshi(boolean karMenuStyle) {
        // Here the spot Fenshi flag sits among the period flags, while the contract Fenshi flag
        // sits with the indicators; both are plain booleans that default to false.
        getPreferences().edit().putBoolean("KLINE_FENSHI", karMenuStyle).apply();
    }

    public static boolean isKlineFenshi() {
        return getPreferences().getBoolean("KLINE_FENSHI", false);
    }

    public static void setKline30m(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_30M", karMenuStyle).apply();
    }

    public static boolean isKline30m() {
        return getPreferences().getBoolean("KLINE_30M", false);
    }

    public static void setKline4h(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_4H", karMenuStyle).apply();
    }

    public static boolean isKline4h() {
        return getPreferences().getBoolean("KLINE_4H", false);
    }

    public static void setKline1d(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_1D", karMenuStyle).apply();
    }

    public static boolean isKline1d() {
        return getPreferences().getBoolean("KLINE_1D", false);
    }

    public static void setKline1w(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_1W", karMenuStyle).apply();
    }

    public static boolean isKline1w() {
        return getPreferences().getBoolean("KLINE_1W", false);
    }

    public static void setKline5m(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_5M", karMenuStyle).apply();
    }

    public static boolean isKline5m() {
        return getPreferences().getBoolean("KLINE_5M", false);
    }

    public static void setKline12h(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_12H", karMenuStyle).apply();
    }

    public static boolean isKline12h() {
        return getPreferences().getBoolean("KLINE_12H", false);
    }

    public static void setKline1mon(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_1MON", karMenuStyle).apply();
    }

    public static boolean isKline1mon() {
        return getPreferences().getBoolean("KLINE_1MON", false);
    }

    //现货指标参数
    public static void setKlineMa(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_MA", karMenuStyle).apply();
    }

    public static boolean isKlineMa() {
        // The MA toggle and the KLINE_MA_I to KLINE_MA_III inputs are separate keys, so turning MA
        // off does not reset its inputs.
        return getPreferences().getBoolean("KLINE_MA", false);
    }

    public static void setKlineEma(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_EMA", karMenuStyle).apply();
    }

    public static boolean isKlineEma() {
        return getPreferences().getBoolean("KLINE_EMA", false);
    }

    public static void setKlineBoll(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_BOLL", karMenuStyle).apply();
    }

    public static boolean isKlineBoll() {
        return getPreferences().getBoolean("KLINE_BOLL", false);
    }

    public static void setKlineMainHide(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_MAIN_HIDE", karMenuStyle).apply();
    }

    public static boolean isKlineMainHide() {
        return getPreferences().getBoolean("KLINE_MAIN_HIDE", false);
    }

    public static void setKlineMacd(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_MACD", karMenuStyle).apply();
    }

    public static boolean isKlineMacd() {
        return getPreferences().getBoolean("KLINE_MACD", false);
    }

    public static void setKlineKdj(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_KDJ", karMenuStyle).apply();
    }

    public static boolean isKlineKdj() {
        return getPreferences().getBoolean("KLINE_KDJ", false);
    }

    public static void setKlineRsi(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_RSI", karMenuStyle).apply();
    }

    public static boolean isKlineRsi() {
        return getPreferences().getBoolean("KLINE_RSI", false);
    }

    public static void setKlineObv(boolean karMenuStyle) {
        // OBV has a spot flag only, and this class reads or writes no CONTRACT_KLINE_OBV key.
        getPreferences().edit().putBoolean("KLINE_OBV", karMenuStyle).apply();
    }

    public static boolean isKlineObv() {
        return getPreferences().getBoolean("KLINE_OBV", false);
    }

    public static void setKlineSubHide(boolean karMenuStyle) {
        getPreferences().edit().putBoolean("KLINE_SUB_HIDE", karMenuStyle).apply();
    }

    public static boolean isKlineSubHide() {
        return getPreferences().getBoolean("KLINE_SUB_HIDE", false);
    }


    //MA参数
    public static void setKlineMaI(int klineMaI) {
        // Indicator inputs have no key with a CONTRACT_ prefix in this class; each input is one
        // int key, and the setter stores any value, including 0 or a negative one.
        getPreferences().edit().putInt("KLINE_MA_I", klineMaI).apply();
    }

    public static int getKlineMaI() {
        // Returns 5 when unset; the three MA getters default to 5, 10 and 30.
        return getPreferences().getInt("KLINE_MA_I", 5);
    }

    public static void setKlineMaII(int klineMaII) {
        getPreferences().edit().putInt("KLINE_MA_II", klineMaII).apply();
    }

    public static int getKlineMaII() {
        return getPreferences().getInt("KLINE_MA_II", 10);
    }

    public static void setKlineMaIII(int klineMaIII) {
        getPreferences().edit().putInt("KLINE_MA_III", klineMaIII).apply();
    }

    public static int getKlineMaIII() {
        return getPreferences().getInt("KLINE_MA_III", 30);
    }

    //EMA参数
    public static void setKlineEmaI(int klineEmaI) {
        getPreferences().edit().putInt("KLINE_EMA_I", klineEmaI).apply();
    }

    public static int getKlineEmaI() {
        // The EMA getters default to 7, 25 and 99 when nothing was saved.
        return getPreferences().getInt("KLINE_EMA_I", 7);
    }

    public static void setKlineEmaII(int klineEmaII) {
        getPreferences().edit().putInt("KLINE_EMA_II", klineEmaII).apply();
    }

    public static int getKlineEmaII() {
        return getPreferences().getInt("KLINE_EMA_II", 25);
    }

    public static void setKlineEmaIII(int klineEmaIII) {
        getPreferences().edit().putInt("KLINE_EMA_III", klineEmaIII).apply();
    }

    public static int getKlineEmaIII() {
        // Any stored value, even 0, replaces the default of 99 on read.
        return getPreferences().getInt("KLINE_EMA_III", 99);
    }

    //BOLL参数
    public static void setKlineBollI(int klineBollI) {
        // BOLL has two inputs only, which default to 20 and 2.
        getPreferences().edit().putInt("KLINE_BOLL_I", klineBollI).apply();
    }

    public static int getKlineBollI() {
        return getPreferences().getInt("KLINE_BOLL_I", 20);
    }

    public static void setKlineBollII(int klineBollII) {
        getPreferences().edit().putInt("KLINE_BOLL_II", klineBollII).apply();
    }

    public static int getKlineBollII() {
        return getPreferences().getInt("KLINE_BOLL_II", 2);
    }

    //MACD参数
    public static void setKlineMacdI(int klineMacdI) {
        // The MACD getters default to 12, 26 and 9.
        getPreferences().edit().putInt("KLINE_MACD_I", klineMacdI).apply();
    }

    public static int getKlineMacdI() {
        return getPreferences().getInt("KLINE_MACD_I", 12);
    }

    public static void setKlineMacdII(int klineMacdII) {
        getPreferences().edit().putInt("KLINE_MACD_II", klineMacdII).apply();
    }

    public static int getKlineMacdII() {
        return getPreferences().getInt("KLINE_MACD_II", 26);
    }

    public static void setKlineMacdIII(int klineMacdIII) {
        getPreferences().edit().putInt("KLINE_MACD_III", klineMacdIII).apply();
    }

    public static int getKlineMacdIII() {
        return getPreferences().getInt("KLINE_MACD_III", 9);
    }

    //KDJ参数
    public static void setKlineKdjI(int klineKdjI) {
        // The KDJ getters default to 9, 1 and 3.
        getPreferences().edit().putInt("KLINE_KDJ_I", klineKdjI).apply();
    }

    public static int getKlineKdjI() {
        return getPreferences().getInt("KLINE_KDJ_I", 9);
    }

    public static void setKlineKdjII(int klineKdjII) {
        getPreferences().edit().putInt("KLINE_KDJ_II", klineKdjII).apply();
    }

    public static int getKlineKdjII() {
        return getPreferences().getInt("KLINE_KDJ_II", 1);
    }

    public static void setKlineKdjIII(int klineKdjIII) {
        getPreferences().edit().putInt("KLINE_KDJ_III", klineKdjIII).apply();
    }

    public static int getKlineKdjIII() {
        return getPreferences().getInt("KLINE_KDJ_III", 3);
    }

    //RSI参数
    public static void setKlineRsiI(int klineRsiI) {
        // The RSI getters default to 6, 12 and 24.
        getPreferences().edit().putInt("KLINE_RSI_I", klineRsiI).apply();
    }

    public static int getKlineRsiI() {
        return getPreferences().getInt("KLINE_RSI_I", 6);
    }

    public static void setKlineRsiII(int klineRsiII) {
        getPreferences().edit().putInt("KLINE_RSI_II", klineRsiII).apply();
    }

    public static int getKlineRsiII() {
        return getPreferences().getInt("KLINE_RSI_II", 12);
    }

    public static void setKlineRsiIII(int klineRsiIII) {
        getPreferences().edit().putInt("KLINE_RSI_III", klineRsiIII).apply();
    }

    public static int getKlineRsiIII() {
        return getPreferences().getInt("KLINE_RSI_III", 24);
    }
}
