/*
 * Serves login and logout as JSON. Every request goes through doPost, which picks logout when the
 * URI ends in /logout and login otherwise, then writes the Result with Gson limited to @Expose
 * fields. Login checks the failure lockout, verifies the encrypted password and opens the session.
 * It then records the mutex session and fires a login event when those settings are on. Logout
 * releases the mutex record only for a session that is still current, then clears the session.
 */
package com.jalrelia.gaia.web.servlet;

import com.jalrelia.gaia.biz.services.SysMutexSessionService;
import com.jalrelia.gaia.biz.services.SysUsersService;
import com.jalrelia.gaia.web.event.IServerEvent;
import com.jalrelia.gaia.web.event.IServerEventHandler;
import com.jalrelia.gaia.web.util.IllegalAuthWarningLine;
import com.jalrelia.gaia.web.util.RequestUtil;
import com.jalrelia.gaia.web.util.SessionHelper;
import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.google.gson.GsonBuilder;

/**
 * 登录与登出：POST /login（account、password），GET或POST /logout。
 * 口令按设置的加密方式（与修改口令相同）交给SysUsersService.verifyUser校验，成功后由SessionHelper.userLogon建立会话。
 */
public class LoginServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(LoginServlet.class);

	//口令加密与修改口令共用SysUsersServlet的实现
	private final SysUsersServlet passwordEncryptor = new SysUsersServlet();

	@Override
	public void init() throws ServletException {
		try {
			// Prepares the shared encryptor with this servlet's context; any failure aborts
			// servlet start-up as a ServletException.
			passwordEncryptor.init(getServletContext());
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET is routed to the same handler, so a GET to a path not ending in /logout also
		// attempts a login.
		doPost(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Set before any getParameter call so that non-ASCII accounts and passwords decode as
		// UTF-8.
		request.setCharacterEncoding("UTF-8");
		Result result = request.getRequestURI().endsWith("/logout") ? logout(request, response) : login(request, response);
		response.setContentType("application/json;charset=UTF-8");
		// A new Gson is built for each request, and only Result fields marked @Expose are written.
		response.getWriter().write(new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(result));
	}

	private Result login(HttpServletRequest request, HttpServletResponse response) {
		// Looked up from the servlet context on each request rather than cached.
		Setting setting = (Setting) getServletContext().getAttribute("app.setting");
		String account = request.getParameter("account");
		String password = request.getParameter("password");
		// An empty password passes through to verification; only a null one, meaning the parameter
		// was absent, is rejected here.
		if (StringUtil.isNullOrEmpty(account) || password == null) {
			return new Result(false, "请输入账号和口令");
		}
		boolean warningLineEnabled = setting.isAuthFailedWarningLineEnabled();
		// The lockout check runs before verification, so a locked account is refused even with the
		// right password.
		if (warningLineEnabled && IllegalAuthWarningLine.getInstance().isWarningOverload(account)) {
			return new Result(false, "登录失败次数过多，账号已被锁定");
		}
		if (!SysUsersService.getInstance().verifyUser(account, passwordEncryptor.encryptPassword(password))) {
			if (warningLineEnabled) {
				// Only failures are recorded, keyed by account along with the client address.
				IllegalAuthWarningLine.getInstance().addToLine(account, RequestUtil.getClientIpAddr(request));
			}
			logger.info("登录失败：" + account);
			return new Result(false, "账号或口令错误");
		}
		try {
			// An exception here, or in the two optional steps below, produces a failure Result
			// carrying the exception's message.
			SessionHelper.userLogon(request, response, account);
			//互斥会话记录登入后（已更换）的会话标识
			if (setting.isMutexSessionEnabled()) {
				SysMutexSessionService.getInstance().kickSessionOut(account, request.getSession().getId(), RequestUtil.getClientIpAddr(request));
			}
			if (setting.isServerEventEnabled()) {
				// The event handler bean comes from the Spring context;
				// getRequiredWebApplicationContext throws if no context is set up, and that
				// exception lands in the catch below.
				WebApplicationContextUtils.getRequiredWebApplicationContext(getServletContext())
						.getBean(IServerEventHandler.class).doHandler(IServerEvent.EVENT_LOGIN_SUCCEED, account);
			}
			// On success the message field carries the account name.
			return new Result(true, account);
		} catch (Exception ex) {
			logger.error("登录失败：" + account, ex);
			return new Result(false, ex.getMessage());
		}
	}

	private Result logout(HttpServletRequest request, HttpServletResponse response) {
		// Read before userLogout clears the session, so the account is still known for the mutex
		// step and the reply. It is null when the request has no logged-in user.
		String account = SessionHelper.getCurrentAccount(request);
		try {
			// Mutex cleanup errors are only logged, so logout of the HTTP session always proceeds.
			Setting setting = (Setting) getServletContext().getAttribute("app.setting");
			//已被踢出的会话登出时不影响该账号当前有效的会话
			if (account != null && setting.isMutexSessionEnabled()
					&& !SysMutexSessionService.getInstance().isSessionTimeout(account, request.getSession().getId())) {
				SysMutexSessionService.getInstance().logSessionOut(account);
			}
		} catch (Exception ex) {
			logger.error("登出互斥会话失败：" + account, ex);
		}
		SessionHelper.userLogout(request, response);
		// Reports success even when no one was logged in, in which case the message is null.
		return new Result(true, account);
	}
}
