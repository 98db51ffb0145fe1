package com.garmemex.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.android.internal.telephony.ISms;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.mail.Session;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextMultipartParams;
import org.robolectric.shadows.ShadowToast;
import stubs.SmsGateway;

/** The jobs of the app, each as Android starts it, against the gateway stub on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final String ME = "+393331234567", FRIEND = "+393339999999", STRANGER = "+393330000000";
    /** SMS-DELIVER from +393331234567, body "hello". */
    private static final byte[] PDU = new BigInteger("0791933395066900040C9193331332547600004250102143658005E8329BFD06", 16).toByteArray();

    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);
    private final PausedExecutorService executor = new PausedExecutorService();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private SmsGateway gateway;

    @Before
    public void setUp() throws Exception {
        gateway = new SmsGateway(0, ME + ":pw", FRIEND + ":pw2");
        prefs.edit().putString("server", gateway.url()).putString("cell", ME).putString("pwd", "pw").putString("country_s", "IT").commit();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // the host has no telephony service, which SmsManager.divideMessage asks: a stand-in of the phone's,
        // with subscription 1 and no IMS (isImsSmsSupportedForSubscriber)
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[] {ISms.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? new Binder()
                        : method.getName().equals("getPreferredSmsSubscription") ? (Object) 1 : false));
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private void run() {
        shadowOf(getMainLooper()).idle();
        executor.runAll();
        shadowOf(getMainLooper()).idle();
    }

    private Activity open(String number) {
        return Robolectric.buildActivity(SMSNewActivity.class,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + number.replace("+", "%2B")))).setup().get();
    }

    /** Opens SMSNewActivity with an sms: intent, types the text and presses Send. */
    private Activity compose(String number, String text) {
        Activity activity = open(number);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run();
        return activity;
    }

    /** Sends SMS_DELIVER with these PDUs as the phone does; returns the manifest's SMSReceiver. */
    private SMSReceiver deliver(Object... pdus) {
        Intent intent = new Intent("android.provider.Telephony.SMS_DELIVER").putExtra("pdus", pdus).putExtra("format", "3gpp");
        app.sendOrderedBroadcast(intent, null);
        run();
        return (SMSReceiver) shadowOf(app).getReceiversForIntent(intent).get(0);
    }

    /** Fires the next alarm as the host does. */
    private void fireAlarm() {
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        run();
    }

    private List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Cursor c = new DatabaseHandler(app).getReadableDatabase().rawQuery(sql, null)) {
            while (c.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (int i = 0; i < c.getColumnCount(); i++) row.add(c.getString(i));
                rows.add(String.join("|", row));
            }
        }
        return rows;
    }

    private void assertCarrierSent(String dest, String body) {
        TextMultipartParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals(dest, sent.getDestinationAddress());
        assertEquals(List.of(body), sent.getParts());
    }

    @Test
    public void composeToUserGoesThroughGatewayAndSetsCarrierAlarm() throws Exception {
        Activity activity = compose("333 9999999", "hi");

        TextView message = (TextView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertTrue(message.getText().toString().startsWith("If '333 9999999' is")); // no contact: the number
        assertEquals(List.of("send_message.aspx {cell=" + ME + ", pass=pw, dest=" + FRIEND + ", text=hi}"), gateway.requests);
        assertEquals(List.of("2|" + FRIEND + "|hi|0000000000"), rows("SELECT type, address, body, sc FROM sms"));
        assertEquals(List.of("1|0|100|1"), rows("SELECT id_ser, pay, code, id_mex FROM idpush"));
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(60000, alarm.triggerAtTime - System.currentTimeMillis(), 5000);
        Bundle extras = shadowOf(alarm.operation).getSavedIntent().getExtras();
        assertEquals("true 1 1 " + FRIEND + " hi", extras.getBoolean("from_mobile") + " " + extras.getString("id_mex") + " "
                + extras.getString("id_ser") + " " + extras.getString("dest") + " " + extras.getString("body"));
        assertEquals("Recipient is a GarmeMex user. Trying to send the SMS for free.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void composeFallsBackToCarrier() {
        compose(STRANGER, "hi");
        assertCarrierSent(STRANGER, "hi");
        assertEquals(List.of("2|" + STRANGER + "|0000000001"), rows("SELECT type, address, sc FROM sms"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Recipient is a not GarmeMex user."));

        prefs.edit().putString("pwd", "wrong").commit();
        compose(FRIEND, "wrong pass");
        assertCarrierSent(FRIEND, "wrong pass");
        assertEquals(List.of(), rows("SELECT * FROM idpush"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        gateway.stop(); // server not reached
        compose(FRIEND, "no server");
        assertCarrierSent(FRIEND, "no server");
        assertEquals("GarmeMex server not available. SMS sent through your mobile carrier.", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        compose(FRIEND, "offline");
        assertCarrierSent(FRIEND, "offline");
        assertEquals(2, gateway.requests.size());
        assertEquals("Internet connection not available. SMS sent through your mobile carrier.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, rows("SELECT * FROM sms WHERE sc = '0000000001'").size());
    }

    @Test
    public void composeCancelClosesActivity() {
        Activity activity = open(FRIEND);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void alarmFromComposeSendsThroughCarrier() {
        compose(FRIEND, "hi");
        fireAlarm();
        assertCarrierSent(FRIEND, "hi");
        assertEquals(List.of("1|0|100|1", "1|0|101|1"), rows("SELECT id_ser, pay, code, id_mex FROM idpush"));
    }

    @Test
    public void alarmStartsSyncThatForwardsReceivedSmsOnce() {
        deliver(PDU);
        fireAlarm();
        assertEquals(List.of(), rows("SELECT * FROM notifications"));
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), service.getComponent().getClassName());

        Robolectric.buildIntentService(BackgroundService.class, service).create().handleIntent();
        assertEquals(1, gateway.requests.size());
        assertTrue(gateway.requests.get(0).startsWith("sync_message.aspx {cell=" + ME + ", pass=pw, from=" + ME + ", text=hello, date="));
        assertEquals(List.of("1"), rows("SELECT sync FROM sms"));
        Robolectric.buildIntentService(BackgroundService.class, service).create().handleIntent();
        assertEquals(1, gateway.requests.size());
    }

    @Test
    public void setAlarmRepeatsEveryTwoMinutesUntilCancelled() {
        new AlarmReceiver().SetAlarm(app);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(120000, alarm.interval);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        new AlarmReceiver().CancelAlarm(app);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void receiveStoresJoinedSmsAndSetsAlarm() {
        prefs.edit().putString("delay", "30").commit();
        SMSReceiver receiver = deliver(PDU, PDU);
        assertTrue(shadowOf(receiver).isBroadcastAborted());
        assertEquals(List.of("1|" + ME + "|hellohello"), rows("SELECT type, address, body FROM sms"));
        assertEquals(List.of("1"), rows("SELECT unread FROM notifications"));
        assertEquals(30000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 5000);

        prefs.edit().putBoolean("status", false).commit();
        deliver(PDU);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void receiveValidatesNumberWithCode() {
        prefs.edit().remove("cell").putString("code", "other").commit();
        deliver(PDU);
        assertFalse(prefs.contains("cell"));

        prefs.edit().putString("code", "hello").commit();
        deliver(PDU);
        assertEquals(ME, prefs.getString("cell", null));
        assertEquals(List.of("write_log.aspx {cell=" + ME + ", log=REC_PUBBLICO,CodiceOK" + ME + "}"), gateway.requests);
    }

    @Test
    public void appSmsReceiverDismissesNotification() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        notifications.notify(1, new Notification());
        app.sendBroadcast(new Intent(app, AppSMSReceiver.class));
        shadowOf(getMainLooper()).idle();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void myMessageKeepsMessageId() throws Exception {
        MyMessage message = new MyMessage(Session.getInstance(new Properties()));
        message.setText("x");
        message.setHeader("Message-ID", "<kept@garmemex>");
        message.saveChanges();
        assertEquals("<kept@garmemex>", message.getMessageID());
    }

    @Test
    public void normalizeNumber() {
        assertEquals(ME, Utility.normalize_number(ME, "IT", null));
        assertEquals(ME, Utility.normalize_number("00393331234567", "IT", null));
        assertEquals(ME, Utility.normalize_number("333 1234567", "IT", null));
        assertEquals("12ab", Utility.normalize_number("12ab", "IT", null));
    }
}
