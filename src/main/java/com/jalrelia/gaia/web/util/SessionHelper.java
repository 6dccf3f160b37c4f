/*
 * Tracks who is logged in, in one of two modes chosen by the app.setting attribute: with SSO
 * enabled, identity comes from a session id cookie checked against SysSessionsService; otherwise
 * it comes from the logon and account attributes of the HTTP session. Login writes cookies and
 * session attributes, logout expires the cookies and removes those attributes, and getCurrentUser
 * resolves the account to a user entity through a cache. userLogon, userLogout, isUserLogon and
 * isSessionTimeOut read app.setting without a null check, while getCurrentAccount falls back to
 * the HTTP session when it is absent.
 */
package com.jalrelia.gaia.web.util;

import com.jalrelia.gaia.biz.entities.SysSessionsEntity;
import com.jalrelia.gaia.biz.entities.SysUsersEntity;
import com.jalrelia.gaia.biz.services.SysSessionsService;
import com.jalrelia.gaia.biz.services.SysUsersService;
import com.jalrelia.gaia.dal.caching.ICachingItem;
import com.jalrelia.gaia.dal.caching.ICachingManager;
import com.jalrelia.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class SessionHelper {

	/**
	 * The value "1" under the logon attribute marks the HTTP session as logged in; the account
	 * attribute holds the account string.
	 */
	public final static String SESSION_KEY_LOGON = "logon";
	public final static String SESSION_KEY_ACCOUNT = "account";
	public final static String COOKIE_KEY_ACCOUNT = "account";
	public final static String COOKIE_KEY_JALRELIA_SESSOIN = "un.session";

	private static Logger logger = Logger.getLogger(SessionHelper.class);

	/**
	 * Names match case-insensitively and the first match wins; returns null when the request has
	 * no cookies or none matches.
	 */
	public static Cookie getCookieByName(HttpServletRequest request, String cookieName) {
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookieName.equalsIgnoreCase(cookie.getName())) {
					return cookie;
				}
			}
		}

		return null;
	}

	public static String getCurrentAccount(HttpServletRequest request) {

		Setting setting = (Setting) request.getServletContext().getAttribute("app.setting");

		// In SSO mode the HTTP session is not consulted at all; the cookie value is used as the
		// session id exactly as received.
		if (setting != null && setting.isSSOEnabled()) {
			Cookie cookie = getCookieByName(request, COOKIE_KEY_JALRELIA_SESSOIN);

			if (cookie == null || StringUtil.isNullOrEmpty(cookie.getValue())) {
				return null;
			}

			try {
				String sessionId = cookie.getValue();

				if (!SysSessionsService.getInstance().isSessionEnabled(sessionId)) {
					return null;
				}

				SysSessionsEntity sse = SysSessionsService.getInstance().getSessionById(sessionId);

				return sse == null ? null : sse.getAccount();
			} catch (Exception e) {
				// Service failures are logged and treated as not logged in.
				logger.error(e);
			}

			return null;
		}

		return getSessionAccount(request);
	}

	private static String getSessionAccount(HttpServletRequest request) {
		// getSession(false) avoids creating a session just to read from it.
		HttpSession session = request.getSession(false);

		// Without the "1" flag the account attribute is ignored, and a non-String account also
		// yields null.
		if (session == null || !"1".equals(session.getAttribute(SESSION_KEY_LOGON))) {
			return null;
		}

		Object account = session.getAttribute(SESSION_KEY_ACCOUNT);

		return account instanceof String ? (String) account : null;
	}

	/**
	 * 登入操作
	 * 
	 * @param request
	 * @param response
	 * @param account  账号
	 */
	public static void userLogon(HttpServletRequest request, HttpServletResponse response, String account) {
		try {

			Setting setting = (Setting) request.getServletContext().getAttribute("app.setting");

			String domain = setting.getAppDomain();

			// 浏览器仍持有其他账号的单点登录会话时先结束之，再为本账号建立新会话
			if (setting.isSSOEnabled() && !isSessionTimeOut(request) && !account.equalsIgnoreCase(getCurrentAccount(request))) {
				destroySSOSession(request);
			}
			// Checked after the destroy step, so the session service is asked again about the same
			// cookie; a new SSO session is created only when it no longer reports one enabled.
			if (setting.isSSOEnabled() && isSessionTimeOut(request)) {
				try {
					// 生成session
					int timeout = SysEnvironmentUtil.getAsInt("sys.session.timeout", 0);
					// The timeout comes from sys.session.timeout, with 0 when unset, and the
					// service records the account and client IP with the new session.
					String sessionId = SysSessionsService.getInstance()//
							.createSession(account, RequestUtil.getClientIpAddr(request), timeout);

					// 存放到Cookie
					Cookie sessionCookie = new Cookie(COOKIE_KEY_JALRELIA_SESSOIN,
							URLEncoder.encode(sessionId, "UTF-8"));
					// Max age -1 keeps the cookie only for the browser session, and HttpOnly hides
					// it from page scripts.
					sessionCookie.setMaxAge(-1);
					sessionCookie.setPath("/");// 跟路径。
					sessionCookie.setHttpOnly(true);

					// 设置二级域名
					if (!StringUtil.isNullOrEmpty(domain)) {
						// Setting the domain lets other hosts under the app domain receive the
						// cookie too.
						sessionCookie.setDomain(domain);
					}

					response.addCookie(sessionCookie);
				} catch (Exception ex) {
					// A failure here is only logged and login continues, so the HTTP session below
					// is still marked logged in.
					logger.error("建立系统会话失败", ex);
				}

			}

			// URL-encoded as UTF-8 so any account string is a valid cookie value; logout must use
			// the same path and domain to expire it.
			Cookie userCookie = new Cookie(COOKIE_KEY_ACCOUNT, URLEncoder.encode(account, "UTF-8"));
			userCookie.setMaxAge(-1);
			userCookie.setPath("/");// 跟路径。
			userCookie.setHttpOnly(true);

			// 设置二级域名
			if (!StringUtil.isNullOrEmpty(domain)) {
				userCookie.setDomain(domain);
			}
			response.addCookie(userCookie);

			// 登入后更换会话标识，登入前已有的会话标识不能成为已登录的会话
			if (request.getSession(false) != null) {
				request.changeSessionId();
			}
			// getSession() creates the session when none exists; these two attributes are what
			// getSessionAccount checks.
			request.getSession().setAttribute(SESSION_KEY_LOGON, "1");
			request.getSession().setAttribute(SESSION_KEY_ACCOUNT, account);
		} catch (UnsupportedEncodingException e) {
			// 异常
			logger.error(e);
		}
	}

	/**
	 * 单点登录登入操作
	 * 
	 * @param request
	 * @param response
	 * @param sessionId 会话
	 */
	public static void userLogon4SSO(HttpServletRequest request, HttpServletResponse response, String sessionId)
			throws Exception {
		try {
			SysSessionsEntity sse = null;

			// 获取登录账号信息
			if (!SysSessionsService.getInstance().isSessionEnabled(sessionId)) {
				// Both failures are thrown with a message, then logged and rethrown unchanged by
				// the catch below.
				throw new Exception("票据已失效");
			}

			sse = SysSessionsService.getInstance().getSessionById(sessionId);

			if (null == sse) {
				throw new Exception("获取票据失败");
			}

			// 存放到Cookie
			Cookie sessionCookie = new Cookie(COOKIE_KEY_JALRELIA_SESSOIN, URLEncoder.encode(sessionId, "UTF-8"));
			// These cookies are set without a domain, so the browser returns them only to the host
			// that issued them.
			sessionCookie.setMaxAge(-1);
			sessionCookie.setPath("/");// 跟路径。
			sessionCookie.setHttpOnly(true);

			response.addCookie(sessionCookie);

			Cookie userCookie = new Cookie(COOKIE_KEY_ACCOUNT, URLEncoder.encode(sse.getAccount(), "UTF-8"));
			userCookie.setMaxAge(-1);
			userCookie.setPath("/");// 跟路径。
			userCookie.setHttpOnly(true);

			response.addCookie(userCookie);

			// Mirrors userLogon, so the non-SSO check through getSessionAccount also sees the user
			// as logged in.
			request.getSession().setAttribute(SESSION_KEY_LOGON, "1");
			request.getSession().setAttribute(SESSION_KEY_ACCOUNT, sse.getAccount());
		} catch (Exception e) {
			logger.error("单点登录失败", e);

			throw e;
		}
	}

	/**
	 * 判断用户是否已登录
	 * 
	 * @param request
	 */
	public static boolean isUserLogon(HttpServletRequest request) {
		Setting setting = (Setting) request.getServletContext().getAttribute("app.setting");
		Cookie cookie = null;

		// In SSO mode only the session service decides; the HTTP session attributes are ignored.
		if (setting.isSSOEnabled()) {
			cookie = getCookieByName(request, COOKIE_KEY_JALRELIA_SESSOIN);

			if (null == cookie || StringUtil.isNullOrEmpty(cookie.getValue())) {
				return false;
			}

			String sessionId = cookie.getValue();

			return SysSessionsService.getInstance().isSessionEnabled(sessionId);
		} else {
			return !StringUtil.isNullOrEmpty(getSessionAccount(request));
		}
	}

	/**
	 * Returns true when no live session can be found; for SSO that means a missing or empty
	 * cookie, or a session the service reports as disabled.
	 */
	public static boolean isSessionTimeOut(HttpServletRequest request) {
		Setting setting = (Setting) request.getServletContext().getAttribute("app.setting");
		Cookie cookie = null;

		if (setting.isSSOEnabled()) {
			cookie = getCookieByName(request, COOKIE_KEY_JALRELIA_SESSOIN);

			if (null == cookie || StringUtil.isNullOrEmpty(cookie.getValue())) {
				return true;
			}

			String sessionId = cookie.getValue();

			return !SysSessionsService.getInstance().isSessionEnabled(sessionId);
		} else {
			// Outside SSO it only checks that the container's session cookie was sent, matched
			// case-insensitively so JSESSIONID counts, not whether the HTTP session holds the
			// logon flag.
			cookie = getCookieByName(request, "jsessionid");

			return null == cookie || StringUtil.isNullOrEmpty(cookie.getValue());
		}
	}

	/**
	 * 登出操作
	 * 
	 * @param request
	 * @param response
	 */
	public static void userLogout(HttpServletRequest request, HttpServletResponse response) {
		Cookie userCookie = null;
		Setting setting = (Setting) request.getServletContext().getAttribute("app.setting");
		String domain = setting.getAppDomain();

		try {
			// The server-side SSO session is ended first, while its cookie is still readable from
			// the request.
			if (setting.isSSOEnabled()) {
				destroySSOSession(request);
			}

			// Max age 0 tells the browser to delete the cookie, and the root path lets the
			// deletion match the cookie written at login.
			userCookie = new Cookie(COOKIE_KEY_ACCOUNT, "");
			userCookie.setMaxAge(0);
			userCookie.setPath("/");// 跟路径。
			userCookie.setHttpOnly(true);
			// 与登入时相同的二级域名
			if (!StringUtil.isNullOrEmpty(domain)) {
				userCookie.setDomain(domain);
			}

			response.addCookie(userCookie);

			userCookie = new Cookie(COOKIE_KEY_JALRELIA_SESSOIN, "");
			userCookie.setMaxAge(0);
			userCookie.setPath("/");// 跟路径。
			userCookie.setHttpOnly(true);
			if (!StringUtil.isNullOrEmpty(domain)) {
				userCookie.setDomain(domain);
			}
			response.addCookie(userCookie);

		} finally {
			// Runs even when building the cookies throws, so the logon attributes are removed even
			// then; getSession() creates an empty session if none exists.
			clearHttpSessionCache(request);
		}
	}

	/**
	 * 结束浏览器所持有的单点登录会话（un.session）
	 */
	private static void destroySSOSession(HttpServletRequest request) {
		// Only a non-empty cookie reaches the service, and a destroy failure is logged so login
		// and logout carry on.
		Cookie cookie = getCookieByName(request, COOKIE_KEY_JALRELIA_SESSOIN);
		if (cookie != null && !StringUtil.isNullOrEmpty(cookie.getValue())) {
			try {
				SysSessionsService.getInstance().destroySession(cookie.getValue());
			} catch (Exception e) {
				logger.error("结束单点登录会话失败", e);
			}
		}
	}

	public static SysUsersEntity getCurrentUser(HttpServletRequest request) throws Exception {

		String account = getCurrentAccount(request);

		// An unauthenticated request throws instead of returning null.
		if (StringUtil.isNullOrEmpty(account)) {
			throw new Exception("用户尚未登录，无法获取账号信息。");
		}

		// 从缓存中获取
		ICachingManager cachingManager = (ICachingManager) WebApplicationContextUtils //
				.getRequiredWebApplicationContext(request.getServletContext())
				.getBean("cachingManager");

		// The key joins the HTTP session id and the account, e.g. session id s1 and account admin
		// give "s1.admin", so each browser session caches its own copy.
		String cachingKey = String.format("%s.%s", request.getSession().getId(), account);
		ICachingItem item = cachingManager.getCaching(cachingKey);

		SysUsersEntity userEnt = null;

		// 如果过期，重新查询
		if (item == null || item.isExpired()) {
			// A null user from the service is cached as well, and the check below then throws for
			// it until the entry expires.
			userEnt = SysUsersService.getInstance().getUserByAccount(account);
			item = cachingManager.buildCaching(cachingKey);
			item.setData(userEnt);
			// The entry lives for 3600 in the caching manager's units, so a change of the account
			// to closed is seen only after the entry is refreshed.
			item.setExpired(3600);
			cachingManager.putCaching(item);
		} else {
			userEnt = (SysUsersEntity) item.getData();
		}

		// Applied to cached and freshly loaded users alike.
		if (userEnt == null || SysUsersEntity.STATUS_CLOSE == userEnt.getStatus()) {
			throw new Exception("'" + account + "'的账号信息有误或账号已被关闭。");
		}

		return userEnt;
	}

	/**
	 * Removes only the two login attributes; the HTTP session itself stays valid.
	 */
	public static void clearHttpSessionCache(HttpServletRequest request) {
		request.getSession().removeAttribute(SESSION_KEY_LOGON);
		request.getSession().removeAttribute(SESSION_KEY_ACCOUNT);
	}

	public static void addCookie(HttpServletRequest request, HttpServletResponse response, String key, String value) {
		addCookie(request, response, key, value, "/");// 默认为根路径
	}

	/**
	 * Writes a browser-session, HttpOnly cookie with no domain, and the value is used as given,
	 * without URL encoding.
	 */
	public static void addCookie(HttpServletRequest request, HttpServletResponse response, String key, String value,
			String path) {
		Cookie cookie = new Cookie(key, value);
		cookie.setMaxAge(-1);
		cookie.setPath(path);// 跟路径。
		cookie.setHttpOnly(true);

		response.addCookie(cookie);
	}
}
