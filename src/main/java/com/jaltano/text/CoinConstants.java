/*
 * Holds the server, web, socket and CDN base URLs of the current environment, plus relative web
 * page paths.
 */
package com.jaltano.text;

import com.jaltano.app.AppHolder;

public class CoinConstants {
  /**
   * These are read once at class initialization, so AppHolder.app must be set first, and later
   * environment switches do not change them.
   */
  public static final String BASE_URL = AppHolder.app.getEnvironmentManager().getCurrentEnvironment().getBaseUrl();
  public static final String WEB_URL = AppHolder.app.getEnvironmentManager().getCurrentEnvironment().getWebUrl();
  public static final String SOCKET_URL = AppHolder.app.getEnvironmentManager().getCurrentEnvironment().getSocketUrl();
  public static final String CDN_URL = AppHolder.app.getEnvironmentManager().getCurrentEnvironment().getCdnUrl();

  /**
   * Paths on the web host; callers complete them with toLocalizedHostUrl().
   */
  public static final String USER_AGREEMENT_WEB_URL = "user-agreement";
  public static final String USER_PRIVACY_WEB_URL = "privacy-policy";
}
