/*
 * Drives the app's sign-up, log-in, password-reset and log-out screens against the shared test
 * server, then checks what the screens did (toasts, screens started, screens finishing) and what
 * the server's Model, the userinfo uid and cookie.txt hold afterwards. Each test makes fresh users
 * with newName() and register(), so tests sharing the one server do not collide. The private
 * helpers chain screen steps: registerTwo, newLogin and lossPass walk the newer flows, and
 * oldLogin drives four.LoginActivity and waits for its timer-driven button state. sms() reads,
 * through reflection, the code the server stored for a phone, which stands in for reading the
 * handset.
 */
package com.mp.ju;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.mp.ju.four.LoginActivity;
import com.mp.ju.four.SettingActivity;
import com.mp.ju.they.IndexTab;
import com.mp.ju.they.LossPass;
import com.mp.ju.they.NewLogin;
import com.mp.ju.they.NewRegisterThree;
import com.mp.ju.they.NewRegisterTwo;
import com.mp.ju.they.RegisterPhone;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import ju.server.Model;
import ju.server.Model.User;

/** The start and the account: sign-up, log-in, password reset, log-out, and their error paths. */
public class AccountTest extends Harness {

	@Test
	public void startOpensWelcomeOrIndexTab() throws Exception {
		// The first launch runs with no uid stored, and the splash is expected to lead to Welcome;
		// signIn() then writes cookie.txt and the userinfo prefs, and the same launch is expected
		// to lead to IndexTab.
		assertEquals(Welcome.class.getName(), launch());
		signIn();
		assertEquals(IndexTab.class.getName(), launch());
	}

	@Test
	public void signUpNewFlow() throws Exception {
		// phone() gives a 139 number while register() hands out 138 numbers, so this phone does
		// not clash with one register() gave out.
		String name = newName(), phone = phone(name);
		Activity two = registerTwo(phone);
		// The toast comes from the submit on NewRegisterOne that registerTwo pressed before
		// following to the SMS step.
		assertEquals("短信发送成功！十五分钟内有效", toast());
		type(two, R.id.new_register_two_edit, sms(phone));
		Activity three = press(two, R.id.new_register_two_next);
		type(three, R.id.new_register_three_name, name);
		type(three, R.id.new_register_three_pass, "secret2");
		type(three, R.id.new_register_three_company, "聚公司");
		type(three, R.id.new_register_three_position, "CEO");
		// click, not press, so the screen it starts is only read by name through next(three) at
		// the end.
		click(three, R.id.new_register_three_next);
		User u = model().byName(name);
		// The four fields are joined so that one assertion shows every value typed on
		// NewRegisterThree arriving on the server.
		assertEquals(phone + "/secret2/聚公司/CEO", u.phone + "/" + u.password + "/" + u.company + "/" + u.position);
		// A uid stored in the userinfo prefs that equals the server's uid shows the app ended up
		// signed in as the new user.
		assertEquals(String.valueOf(u.uid), uid());
		assertEquals(IndexTab.class.getName(), next(three));
	}

	@Test
	public void signUpOldFlow() throws Exception {
		String name = newName(), phone = phone(name);
		// The old flow starts from the register button of four.LoginActivity; press() opens
		// whatever screen that click started.
		Activity reg = press(open(LoginActivity.class), R.id.login_register);
		type(reg, R.id.register_phone_phone, phone);
		click(reg, R.id.register_phone_getcode);
		assertEquals("短信发送成功", toast());
		type(reg, R.id.register_phone_code, sms(phone));
		type(reg, R.id.register_phone_name, name);
		type(reg, R.id.register_phone_pass, "secret2");
		click(reg, R.id.register_phone_submit);
		assertEquals("注册成功", toast());
		User u = model().byName(name);
		assertEquals(phone, u.phone);
		assertEquals(String.valueOf(u.uid), uid());
		// This screen closes itself on success instead of starting another one.
		assertTrue(reg.isFinishing());
	}

	@Test
	public void logInNew() throws Exception {
		Activity login = logsIn(false);
		// cookie.txt holds "sid=" followed by the session id; with the prefix stripped, the server
		// maps the id back to a uid, which must match the stored one.
		assertEquals(Integer.parseInt(uid()), model().sessionUid(cookie().replace("sid=", "")));
		assertEquals(IndexTab.class.getName(), next(login));
	}

	@Test
	public void logInOld() throws Exception {
		// The old log-in screen finishes on success rather than starting IndexTab.
		assertTrue(logsIn(true).isFinishing());
	}

	@Test
	public void resetPassword() throws Exception {
		// register() sets the password "secret1", and lossPass() below changes it to "newpass1".
		String name = newName(), phone = model().user(register(name)).phone;
		Activity login = press(open(Welcome.class), R.id.welcome_login);
		Activity loss = lossPass(press(login, R.id.new_login_losspass), phone);
		type(loss, R.id.losspass_code, sms(phone));
		click(loss, R.id.losspass_submit);
		assertEquals("密码修改成功！", toast());
		assertTrue(loss.isFinishing());
		// The reset screen has finished, so the same NewLogin is reused; logging in with the new
		// password proves the reset reached the server.
		logIn(login, name, "newpass1");
		assertEquals("登录成功！", toast());
		assertEquals(IndexTab.class.getName(), next(login));
	}

	@Test
	public void logOut() throws Exception {
		signIn();
		Activity set = open(SettingActivity.class);
		click(set, R.id.setting_login_out);
		// Log-out asks for confirmation in an alert dialog; the OK view is clicked inside the
		// latest one.
		click(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.my_list_detail_detele_ok));
		assertEquals("退出成功！", toast());
		assertEquals("", uid());
		assertEquals("", cookie());
		assertTrue(set.isFinishing());
	}

	@Test
	public void wrongPasswordIsRefusedByBothLogIns() throws Exception {
		String name = newName();
		register(name);
		// The wrong password is used on both screens; next() returning null means the new screen
		// started nothing.
		Activity login = newLogin(name, "wrong11");
		assertEquals("用户名或密码错误！", toast());
		assertNull(next(login));
		login = oldLogin(name, "wrong11");
		assertEquals("用户名或密码错误！", toast());
		assertFalse(login.isFinishing());
		// Neither refused log-in stored a uid.
		assertEquals("", uid());
	}

	@Test
	public void smsCodeMismatchStopsBothSignUps() throws Exception {
		String phone = phone(newName());
		Activity two = registerTwo(phone);
		// "0000" is typed as a code other than the one the server sent.
		type(two, R.id.new_register_two_edit, "0000");
		click(two, R.id.new_register_two_next);
		assertEquals("验证码不正确", toast());
		assertNull(next(two));
		Activity reg = open(RegisterPhone.class);
		type(reg, R.id.register_phone_phone, phone);
		click(reg, R.id.register_phone_getcode);
		type(reg, R.id.register_phone_code, "0000");
		type(reg, R.id.register_phone_name, newName());
		type(reg, R.id.register_phone_pass, "secret2");
		click(reg, R.id.register_phone_submit);
		assertEquals("验证码不正确！", toast());
		assertNull(model().byName(phone));
	}

	@Test
	public void emptyFieldsAreStopped() throws Exception {
		// Both fields are empty, so the name check is the first to fail.
		newLogin("", "");
		assertEquals("请输入用户名", toast());
		Activity old = open(LoginActivity.class);
		View submit = old.findViewById(R.id.dologin2);
		// Both fields are filled, so the old screen's input poll is expected to enable the button;
		// a blank password then disables it again.
		type(old, R.id.uname2, "name");
		type(old, R.id.upass2, "pass");
		assertTrue(waitEnabled(submit, true));
		type(old, R.id.upass2, " ");
		// waitEnabled returns the state it reached, not whether it reached the wanted one, hence
		// assertFalse here.
		assertFalse(waitEnabled(submit, false));
		// The phone field is left empty before submitting.
		Activity one = press(open(Welcome.class), R.id.welcome_register);
		click(one, R.id.new_register_one_submit);
		assertEquals("手机号码不正确", toast());
		// NewRegisterThree is opened directly with a phone extra, skipping the SMS step, and
		// company is left empty.
		Activity three = open(NewRegisterThree.class, "phone", phone(newName()));
		type(three, R.id.new_register_three_name, newName());
		type(three, R.id.new_register_three_pass, "secret2");
		click(three, R.id.new_register_three_next);
		assertEquals("请填写工作单位", toast());
		// The empty password fails the length check.
		Activity loss = open(LossPass.class);
		click(loss, R.id.losspass_submit);
		assertEquals("密码不得小于6位", toast());
		// The still-open sign-up screen gets its missing fields, so the next submit passes
		// validation and reaches the network.
		type(three, R.id.new_register_three_company, "聚公司");
		type(three, R.id.new_register_three_position, "CEO");
		offline();
		click(three, R.id.new_register_three_next);
		// With the server unreachable, the screen's loading view ends up hidden again.
		assertEquals(View.GONE, three.findViewById(R.id.new_register_three_dialog).getVisibility());
	}

	@Test
	public void registeredPhoneIsSentToLogIn() throws Exception {
		String phone = model().user(register(newName())).phone;
		Activity one = press(open(Welcome.class), R.id.welcome_register);
		type(one, R.id.new_register_one_edit, phone);
		click(one, R.id.new_register_one_submit);
		assertEquals("该手机号码已经注册过", toast());
		// follow() opens the log-in screen that the refusal started, and its name field is
		// expected to hold the phone.
		assertEquals(phone, text(follow(one), R.id.new_login_name));
		Activity reg = open(RegisterPhone.class);
		type(reg, R.id.register_phone_phone, phone);
		click(reg, R.id.register_phone_getcode);
		assertEquals("该手机号码已经注册过", toast());
	}

	@Test
	public void resetWithWrongCodeKeepsPassword() throws Exception {
		String name = newName(), phone = model().user(register(name)).phone;
		// LossPass is opened directly here rather than through Welcome.
		Activity loss = lossPass(open(LossPass.class), phone);
		type(loss, R.id.losspass_code, "0000");
		click(loss, R.id.losspass_submit);
		assertEquals("验证码错误", toast());
		// The password is still the "secret1" that register() set.
		assertEquals("secret1", model().byName(name).password);
		assertFalse(loss.isFinishing());
	}

	/** Launches the app and returns the screen MainActivity opens after its 2 s splash. */
	private static String launch() {
		MainActivity main = open(MainActivity.class);
		// Advances the main looper's clock by two seconds so the splash's delayed step runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(main.isFinishing());
		return next(main);
	}

	/** Welcome → 注册 → NewRegisterOne with the phone → NewRegisterTwo. */
	private static Activity registerTwo(String phone) throws Exception {
		Activity one = press(open(Welcome.class), R.id.welcome_register);
		type(one, R.id.new_register_one_edit, phone);
		Activity two = press(one, R.id.new_register_one_submit);
		// This fails early if the submit moved to some screen other than the SMS step, for example
		// when the phone is refused.
		assertTrue(two instanceof NewRegisterTwo);
		return two;
	}

	/** Welcome → 登录 → NewLogin, submitted with the name and password. */
	private static Activity newLogin(String name, String pass) throws Exception {
		return logIn(press(open(Welcome.class), R.id.welcome_login), name, pass);
	}

	/** Logs a new user in with the new or the old log-in screen, checks the toast and the stored uid. */
	private static Activity logsIn(boolean old) throws Exception {
		String name = newName();
		int uid = register(name);
		// Both screens use "secret1", the password register() gave the user.
		Activity login = old ? oldLogin(name, "secret1") : newLogin(name, "secret1");
		assertEquals("登录成功！", toast());
		assertEquals(String.valueOf(uid), uid());
		return login;
	}

	/** Types the name and password into NewLogin and submits. */
	private static Activity logIn(Activity login, String name, String pass) {
		// Only NewLogin has these field ids; the check catches a flow that landed on another
		// screen.
		assertTrue(login instanceof NewLogin);
		type(login, R.id.new_login_name, name);
		type(login, R.id.new_login_pass, pass);
		click(login, R.id.new_login_submit);
		return login;
	}

	/** four.LoginActivity: types both fields, waits for its input poll to enable the button, submits. */
	private static Activity oldLogin(String name, String pass) throws InterruptedException {
		Activity login = open(LoginActivity.class);
		type(login, R.id.uname2, name);
		type(login, R.id.upass2, pass);
		View submit = login.findViewById(R.id.dologin2);
		// The button is only enabled once the screen's own poll has seen both fields, so clicking
		// before that would do nothing.
		assertTrue(waitEnabled(submit, true));
		click(submit);
		return login;
	}

	/** LossPass: phone, 获取验证码 (checks the toast), new password "newpass1" twice. */
	private static Activity lossPass(Activity loss, String phone) {
		type(loss, R.id.losspass_phone, phone);
		// Requests the code before the new passwords are typed; the caller then types the code it
		// reads through sms().
		click(loss, R.id.losspass_getcode);
		assertEquals("短信发送成功", toast());
		type(loss, R.id.losspass_newpass, "newpass1");
		type(loss, R.id.losspass_newpass2, "newpass1");
		return loss;
	}

	/** LoginActivity polls its fields once a second on a timer thread: wait (bounded) for the state. */
	private static boolean waitEnabled(View v, boolean on) throws InterruptedException {
		// At most 100 rounds of 50 ms, about five seconds; settle() between rounds runs what the
		// timer thread posted to the main looper. With a poll once a second, a change usually
		// shows within about 20 rounds.
		for (int i = 0; i < 100 && v.isEnabled() != on; i++) {
			Thread.sleep(50);
			settle();
		}
		return v.isEnabled();
	}

	private static String cookie() throws Exception {
		// This reads the file that signInAs() writes and that log-out is expected to empty.
		return new String(context().openFileInput("cookie.txt").readAllBytes(), "UTF-8");
	}

	/** A phone number of the app's pattern for a new name (139..., where register() uses 138...). */
	private static String phone(String name) {
		// The name's hash is reduced to eight digits; for example, a hash of -123 gives 123 and
		// the phone "13900000123".
		return "139" + String.format("%08d", Math.abs(name.hashCode()) % 100000000);
	}

	/** The SMS code the server last sent to the phone (what the user reads on the handset). */
	@SuppressWarnings("unchecked")
	private static String sms(String phone) throws Exception {
		// Model's private "sms" map is read by reflection; it maps a phone to an array whose first
		// element is taken as the code, and a phone with no code sent makes the lookup fail with a
		// NullPointerException.
		Field f = Model.class.getDeclaredField("sms");
		f.setAccessible(true);
		return ((Map<String, String[]>) f.get(model())).get(phone)[0];
	}
}
