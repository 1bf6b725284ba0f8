/*
 * Drives BluetoothModule the way a uni-app page does, one call at a time, and checks the Result
 * that each callback receives. Each Result is turned into fastjson JSON so that flag, msg and data
 * can be read by name. Robolectric stands in for the adapter, one bonded device at MAC and its
 * single RFCOMM socket. The BTManager singleton is reset before every test, so no manager,
 * connection or listener outlives its test. Calls that answer later are awaited by idling the main
 * looper in short steps. Radio events are sent as broadcasts and run before the next assertion,
 * and bytes are checked on the socket's two shadow streams.
 */
package cn.torrelix.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import cn.wandersnail.bluetooth.BTManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.util.ReflectionHelpers;

/** Each job of the module as a page runs it, with Robolectric playing the adapter, the device and the radio. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final BluetoothModule module = new BluetoothModule();
    private Activity activity;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    /** Records each Result as the runtime hands it to JS: fastjson's JSON. */
    static class Answers implements UniJSCallback {
        /**
         * Every answer in arrival order; invokeAndKeepAlive lands here too, so streamed answers
         * such as search events and reads are counted alongside one-shot ones.
         */
        final List<JSONObject> results = new ArrayList<>();

        @Override
        public void invoke(Object data) {
            // JSON.toJSON turns a Result into a JSONObject through its getters, giving the keys
            // flag, msg and data; an argument it does not turn into an object, such as a plain
            // string, fails this cast.
            results.add((JSONObject) JSON.toJSON(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            invoke(data);
        }

        List<String> msgs() {
            List<String> msgs = new ArrayList<>();
            for (JSONObject result : results) {
                msgs.add(result.getString("msg"));
            }
            return msgs;
        }

        JSONObject last() {
            // Throws IndexOutOfBoundsException when nothing has arrived, which fails the test.
            return results.get(results.size() - 1);
        }
    }

    @Before
    public void setUp() {
        // BTManager keeps one static instance, so clearing it makes the next getInstance build a
        // fresh manager instead of one whose connections, discovery listeners and registered
        // receiver belong to an earlier test.
        ReflectionHelpers.setStaticField(BTManager.class, "instance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Gives the module a host backed by this activity; the permission request checked later is
        // made on it.
        module.mUniSDKInstance = new UniSDKInstance(activity);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // Tests start with the radio on; those about an adapter that is off switch it off
        // themselves.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        // Only this address is bonded, which is why connecting to any other address fails in the
        // tests below.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
    }

    private String answer(Consumer<Answers> call) {
        Answers answers = new Answers();
        call.accept(answers);
        // Some calls answer from another thread or from a broadcast, so the answer is awaited
        // rather than read at once; with no answer after about five seconds, last() throws.
        waitFor(() -> !answers.results.isEmpty());
        return answers.last().getString("msg");
    }

    private static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 500);
    }

    /** Idles the main looper until the condition holds, ten milliseconds at a time, at most tries times. */
    private static void waitFor(BooleanSupplier condition, int tries) {
        // The condition is checked before each round, so a condition that already holds costs no
        // sleep; 500 tries at 10 ms give about five seconds.
        for (int i = 0; i < tries && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more idle runs whatever was posted to the main thread in the round that made the
        // condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject options(Object... pairs) {
        JSONObject options = new JSONObject();
        // Arguments alternate key, value; an odd count throws ArrayIndexOutOfBoundsException and a
        // non-String key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            options.put((String) pairs[i], pairs[i + 1]);
        }
        return options;
    }

    private String connect(String mac, String uuid, UniJSCallback data) {
        // Connect takes the address under MACAddress, unlike the other calls, which use mac; its
        // third argument receives the data read on that connection.
        return answer(a -> module.connect(options("MACAddress", mac, "uuid", uuid), a, data));
    }

    /** Robolectric's device hands out one RFCOMM socket per test, whatever the UUID: the module's socket. */
    private BluetoothSocket socket() throws IOException {
        return device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /** Reads what the device got: exactly count bytes, and nothing beside them. */
    private byte[] deviceReads(int count) throws IOException {
        byte[] bytes = new byte[count];
        // The sink holds everything the module wrote on this socket, so successive reads continue
        // where the last one stopped; readFully waits for the bytes, or throws EOFException if the
        // stream ends first.
        DataInputStream in = new DataInputStream(shadowOf(socket()).getOutputStreamSink());
        in.readFully(bytes);
        assertEquals(0, in.available());
        return bytes;
    }

    /** The device sends text; returns once the module has read it and the receiver, if any, got it. */
    private void deviceSends(String text, Answers receiver) throws IOException {
        // The count taken before feeding lets the wait below look for a new answer rather than one
        // already there.
        int before = receiver == null ? 0 : receiver.results.size();
        shadowOf(socket()).getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
        InputStream in = socket().getInputStream();
        waitFor(() -> {
            try {
                // An empty input stream means the module's reader took the bytes; when there is a
                // receiver, the wait also needs one more answer.
                return in.available() == 0 && (receiver == null || receiver.results.size() > before);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        // Five more idle rounds, about 50 ms, give a late or unexpected delivery time to arrive,
        // which matters when no receiver is awaited and the test then checks that nothing came.
        waitFor(() -> false, 5);
    }

    private void radio(Intent intent) {
        // Idling right after sending runs the registered receivers now, so their answers exist
        // when the next line asserts.
        activity.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent bondState(BluetoothDevice target, int state) {
        return new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, target).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
    }

    @Test
    public void isSupportAnswersWhetherThereIsAnAdapter() {
        // The first answer comes from the default adapter, which is supported.
        assertEquals("支持蓝牙！", answer(module::isSupport));
        // Clearing the singleton again makes the next manager call getDefaultAdapter after support
        // is switched off, so the manager holds a null adapter.
        ReflectionHelpers.setStaticField(BTManager.class, "instance", null);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Answers answers = new Answers();
        // Read without waiting, because the test expects isSupport to answer before it returns.
        module.isSupport(answers);
        assertEquals(false, answers.last().getBoolean("flag"));
        assertEquals("不支持蓝牙！", answers.last().getString("msg"));
        // With no adapter, each of these calls gives the same initialisation failure.
        assertEquals("初始化蓝牙设备失败", answer(module::searchBT));
        assertEquals("初始化蓝牙设备失败", answer(a -> module.createBond(options("mac", MAC), a)));
        assertEquals("初始化蓝牙设备失败", answer(a -> module.pairBT(options("mac", MAC), a)));
        assertEquals("初始化蓝牙设备失败", answer(a -> module.removeBond(options("mac", MAC), a)));
    }

    @Test
    public void isOpenFollowsTheAdapter() {
        assertEquals("蓝牙已打开", answer(module::isOpen));
        shadowOf(adapter).setEnabled(false);
        // isOpen is asked after each switch, so its answer follows the adapter's current state and
        // is not remembered.
        assertEquals("蓝牙未打开", answer(module::isOpen));
    }

    @Test
    public void openBTEnablesAnAdapterThatIsOff() {
        shadowOf(adapter).setEnabled(false);
        // The first call turns the adapter on and the second finds it already on, so openBT checks
        // the state on every call.
        assertEquals("蓝牙打开操作已执行", answer(module::openBT));
        assertTrue(adapter.isEnabled());
        assertEquals("蓝牙已是打开状态", answer(module::openBT));
    }

    @Test
    public void closeBTDisablesTheAdapter() {
        assertEquals("蓝牙关闭操作已执行", answer(module::closeBT));
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void hasPermissionAsksForMissingPermissionsAndForwardsTheAnswer() {
        Answers granted = new Answers();
        module.hasPermission(granted);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1029, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.BLUETOOTH_CONNECT));
        // The result is passed back with request code 1029, as Android would after the dialog;
        // each pending callback gets exactly one answer.
        module.onRequestPermissionsResult(1029, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Collections.singletonList("已经获得权限！"), granted.msgs());

        Answers denied = new Answers();
        module.hasPermission(denied);
        module.onRequestPermissionsResult(1029, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Collections.singletonList("权限被拒绝！"), denied.msgs());

        Answers cancelled = new Answers();
        module.hasPermission(cancelled);
        // Empty arrays, which Android gives when the request is cancelled, count as a denial.
        module.onRequestPermissionsResult(1029, new String[0], new int[0]);
        assertEquals(Collections.singletonList("权限被拒绝！"), cancelled.msgs());

        // The earlier grants were only reported, never given to the app; the test expects a real
        // grant of BLUETOOTH_SCAN to make hasPermission answer at once that permission is held.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        assertEquals("已有权限！", answer(module::hasPermission));
    }

    @Test
    public void searchBTStreamsTheFoundDevices() {
        shadowOf(device).setName("printer");
        Answers search = new Answers();
        module.searchBT(search);
        // Discovery is already running before any broadcast, so searchBT starts it itself.
        assertTrue(adapter.isDiscovering());
        radio(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // The rssi extra is a short, as Android sends it; the answer carries it as a number.
        radio(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        radio(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // One answer per event, in broadcast order, all on the callback given to searchBT.
        assertEquals(Arrays.asList("开始搜索", "发现蓝牙设备", "停止搜索"), search.msgs());
        JSONObject found = search.results.get(1).getJSONObject("data");
        assertEquals("printer", found.getString("name"));
        assertEquals(MAC, found.getString("address"));
        assertEquals(-60, found.getIntValue("rssi"));

        shadowOf(adapter).setEnabled(false);
        // With the adapter off, searchBT answers with a failure instead of starting discovery.
        assertEquals("扫描失败，请先开启蓝牙", answer(module::searchBT));
    }

    @Test
    public void stopSearchEndsDiscoveryAndItsEvents() {
        Answers search = new Answers();
        module.searchBT(search);
        // stopSearch both cancels discovery and stops forwarding events, since the broadcasts sent
        // afterwards bring no answer.
        module.stopSearch();
        assertFalse(adapter.isDiscovering());
        radio(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        radio(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertTrue(search.results.isEmpty());
    }

    @Test
    public void listBondedBTListsTheBondedDevices() {
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Answers list = new Answers();
        module.listBondedBT(list);
        assertEquals("已配对列表", list.last().getString("msg"));
        // data is an array of device objects; the first one's address is the bonded MAC.
        assertEquals(MAC, list.last().getJSONArray("data").getJSONObject(0).getString("address"));
        shadowOf(adapter).setEnabled(false);
        assertEquals("请先打开蓝牙", answer(module::listBondedBT));
    }

    @Test
    public void createBondAndPairBTStartBondingAndReportTheBroadcasts() {
        // The device starts unbonded, and setCreatedBond makes Robolectric's createBond report
        // success.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        Answers bond = new Answers();
        module.createBond(options("mac", MAC), bond);
        // The test expects the device to be bonded as soon as createBond returns, before any
        // broadcast.
        assertEquals(BluetoothDevice.BOND_BONDED, device.getBondState());
        radio(bondState(device, BluetoothDevice.BOND_BONDING));
        radio(bondState(device, BluetoothDevice.BOND_BONDED));
        // The call itself answers nothing; only the two bond-state broadcasts bring answers.
        assertEquals(Arrays.asList("配对中", "成功配对"), bond.msgs());
        // A device that is already bonded gets an answer at once instead of a new bond.
        assertEquals("该蓝牙设备已成功配对!", answer(a -> module.createBond(options("mac", MAC), a)));

        // A later page, with a module of its own, pairs.
        BluetoothModule later = new BluetoothModule();
        later.mUniSDKInstance = new UniSDKInstance(Robolectric.buildActivity(Activity.class).setup().get());
        BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        Answers pair = new Answers();
        later.pairBT(options("mac", other.getAddress()), pair);
        // BOND_NONE for the device being paired is reported to the second module as a failure.
        radio(bondState(other, BluetoothDevice.BOND_NONE));
        assertEquals(Collections.singletonList("配对失败"), pair.msgs());
        // An empty mac is refused.
        assertEquals("蓝牙mac不能为空!", answer(a -> module.pairBT(options("mac", ""), a)));
    }

    @Test
    public void removeBondUnbondsABondedDevice() {
        // The device is bonded from setUp, and the manager reaches the hidden removeBond by
        // reflection.
        shadowOf(device).setCreatedBond(true);
        Answers remove = new Answers();
        module.removeBond(options("mac", MAC), remove);
        // The bond is gone as soon as removeBond returns.
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        radio(bondState(device, BluetoothDevice.BOND_NONE));
        assertEquals(Collections.singletonList("取消配对成功"), remove.msgs());
        // Asking again for a device that is no longer bonded answers that it is not paired.
        assertEquals("该蓝牙设备未成功配对!", answer(a -> module.removeBond(options("mac", MAC), a)));
    }

    @Test
    public void connectOpensTheSocket() throws IOException {
        // An empty uuid is accepted, and the test expects it to name the same connection as the
        // UUID given to checkConnect below.
        assertEquals("连接成功！", connect(MAC, "", new Answers()));
        assertTrue(socket().isConnected());
        assertEquals("当前socket连接可用！", answer(a -> module.checkConnect(options("mac", MAC, "uuid", "00001101-0000-1000-8000-00805F9B34FB"), a)));
    }

    @Test
    public void connectReportsAMalformedAddressAFailedBondAndARefusingSocket() throws IOException {
        // Dashes are not accepted as separators.
        assertEquals("蓝牙MAC地址不正确！", connect("00-11-22-33-44-55", "", new Answers()));
        // This address is not bonded, so the connection fails.
        assertEquals("连接失败！", connect("66:77:88:99:AA:BB", "", new Answers()));
        socket().close();
        // From here the shadow socket refuses to connect; the failure answer carries the
        // exception's message as data.
        shadowOf(socket()).setConnectException(new IOException("refused"));
        // The helper returns only msg, so the answers are kept here so that data can be read too.
        Answers refused = new Answers();
        module.connect(options("MACAddress", MAC, "uuid", ""), refused, new Answers());
        waitFor(() -> !refused.results.isEmpty());
        assertEquals("连接失败！", refused.last().getString("msg"));
        assertEquals("refused", refused.last().getString("data"));
    }

    @Test
    public void checkConnectAndIsConnectedFollowTheConnection() {
        connect(MAC, "", new Answers());
        JSONObject mine = options("mac", MAC, "uuid", "");
        assertEquals("当前socket连接可用！", answer(a -> module.checkConnect(mine, a)));
        // isConnected returns its Result directly rather than through a callback.
        assertTrue(module.isConnected().isFlag());
        // Disconnecting with the same address and uuid as connect closes the connection that
        // checkConnect looks at.
        module.disconnect(options("MACAddress", MAC, "uuid", ""), new Answers());
        assertEquals("当前socket连接已关闭，请重新连接！", answer(a -> module.checkConnect(mine, a)));
        assertFalse(module.isConnected().isFlag());
    }

    @Test
    public void disconnectClosesThatConnection() throws IOException {
        connect(MAC, "", new Answers());
        assertEquals("已断开连接！", answer(a -> module.disconnect(options("MACAddress", MAC, "uuid", ""), a)));
        assertFalse(socket().isConnected());
    }

    @Test
    public void disconnectAllClosesEveryConnection() {
        String custom = "0000ffe0-0000-1000-8000-00805f9b34fb";
        connect(MAC, "", new Answers());
        // The same device with a second UUID makes a second, separate connection, kept under
        // address and UUID.
        connect(MAC, custom, new Answers());
        // disconnectAll closes both, so neither UUID finds an open connection afterwards.
        assertEquals("断开所有连接成功", answer(module::disconnectAll));
        assertEquals("当前socket连接已关闭，请重新连接！", answer(a -> module.checkConnect(options("mac", MAC, "uuid", ""), a)));
        assertEquals("当前socket连接已关闭，请重新连接！", answer(a -> module.checkConnect(options("mac", MAC, "uuid", custom), a)));
    }

    @Test
    public void sendDataWritesTheFirstNonEmptyKey() throws IOException {
        connect(MAC, "", new Answers());
        // hexStr is present but empty, so it is skipped; utf8 is the first non-empty key, and
        // ascii after it is not sent.
        JSONObject data = options("mac", MAC, "uuid", "", "hexStr", "", "utf8", "蓝牙", "ascii", "x");
        assertEquals("发送成功！", answer(a -> module.sendData(data, a)));
        // Two characters of three UTF-8 bytes each give six; reading exactly six with nothing left
        // proves the ascii value was not appended.
        assertArrayEquals("蓝牙".getBytes(StandardCharsets.UTF_8), deviceReads(6));
        assertEquals("16进制字符串错误", answer(a -> module.sendData(options("mac", MAC, "uuid", "", "hexStr", "0G"), a)));
        // With no data key at all, nothing is sent.
        assertEquals("未发送有效数据，请至少填写一种有效格式", answer(a -> module.sendData(options("mac", MAC, "uuid", ""), a)));
        // An address with no connection is answered as a closed connection, even when the data is
        // valid.
        assertEquals("当前socket连接已关闭，请重新连接！",
                answer(a -> module.sendData(options("mac", "66:77:88:99:AA:BB", "uuid", "", "ascii", "a"), a)));
    }

    @Test
    public void sendDataChoosesKeysInOrder() throws IOException {
        connect(MAC, "", new Answers());
        // Each case pairs a key with the next one down in priority, so it passes only if the first
        // key is chosen; the order is bytes, hexStr, utf8, gbk, then ascii.
        String[][] cases = {
                {"bytes", "hexStr"}, {"hexStr", "utf8"}, {"utf8", "gbk"}, {"gbk", "ascii"}, {"ascii", null}};
        // 300 keeps only its low byte, 300 − 256 = 44 = 0x2C, and −1 is sent as the byte 0xFF; '蓝'
        // takes two bytes in GBK against three in UTF-8.
        byte[][] expected = {{1, 0x2C, -1}, {0x0A, 0x0B}, {'u'}, {(byte) 0xC0, (byte) 0xB6}, {'a'}};
        Object[] values = {Arrays.asList(1, 300, -1), "0a0B", "u", "蓝", "a"};
        for (int i = 0; i < cases.length; i++) {
            JSONObject data = options("mac", MAC, "uuid", "", cases[i][0], values[i]);
            if (cases[i][1] != null) {
                // The second key takes values[i + 1], the next case's value, so each key's value
                // is one the test already knows how to encode.
                data.put(cases[i][1], values[i + 1]);
            }
            assertEquals("发送成功！", answer(a -> module.sendData(data, a)));
            assertArrayEquals(expected[i], deviceReads(expected[i].length));
        }
    }

    @Test
    public void sendMethodsWriteToTheLastConnection() throws IOException {
        // The send methods take no address; with nothing connected they refuse.
        assertEquals("请先连接！", answer(a -> module.sendBytes(new short[]{1}, a)));
        connect(MAC, "", new Answers());
        // Shorts are cut to a byte, so 255 arrives as −1.
        assertEquals("发送成功！", answer(a -> module.sendBytes(new short[]{1, 255}, a)));
        assertEquals("发送成功！", answer(a -> module.sendHexStr("0A0b", a)));
        assertEquals("发送成功！", answer(a -> module.sendUtf8Str("é", a)));
        assertEquals("发送成功！", answer(a -> module.sendGBKStr("蓝", a)));
        assertEquals("发送成功！", answer(a -> module.sendAscallStr("A", a)));
        // All five sends pile up on the same socket and are read at once, in call order: 1, −1,
        // the two hex bytes, 'é' as two UTF-8 bytes, '蓝' as two GBK bytes, then 'A'.
        assertArrayEquals(new byte[]{1, -1, 0x0A, 0x0B, (byte) 0xC3, (byte) 0xA9, (byte) 0xC0, (byte) 0xB6, 'A'}, deviceReads(9));
        // An empty string is refused.
        assertEquals("数据不能为空！", answer(a -> module.sendUtf8Str("", a)));
        // Three hex digits are an odd count and are refused.
        assertEquals("16进制字符串错误", answer(a -> module.sendHexStr("ABC", a)));
    }

    @Test
    public void receivedDataReachesTheCurrentDataCallback() throws IOException {
        Answers connectData = new Answers();
        connect(MAC, "", connectData);
        // The callback given to connect gets each read: hexStr of "hi" is 6869, and string is the
        // text itself.
        deviceSends("hi", connectData);
        assertEquals("读取成功！", connectData.last().getString("msg"));
        JSONObject read = connectData.last().getJSONObject("data");
        assertEquals("6869", read.getString("hexStr"));
        assertEquals("hi", read.getString("string"));

        Answers registered = new Answers();
        // Registering replaces the connect callback, which gets nothing more and still holds one
        // answer at the end.
        module.registerReceivedCallback(registered);
        deviceSends("a", registered);
        Answers reset = new Answers();
        // resetReceivedCallback replaces the callback again and reports success in the Result it
        // returns.
        assertTrue(module.resetReceivedCallback(reset).isFlag());
        deviceSends("b", reset);
        // After unregistering, "c" is read but reaches no callback, so the counts below stay as
        // they were.
        module.unRegisterReceivedCallback();
        deviceSends("c", null);
        assertEquals(1, connectData.results.size());
        assertEquals("a", registered.last().getJSONObject("data").getString("string"));
        assertEquals(Collections.singletonList("读取成功！"), reset.msgs());
        assertEquals("b", reset.last().getJSONObject("data").getString("string"));
    }

    @Test
    public void connectStatusCallbacksGetConnectedAndDisconnected() throws IOException {
        Answers registered = new Answers();
        // Registered before connecting, so the connected event is seen.
        module.registerConnectStatusChangeCallback(registered);
        connect(MAC, "", new Answers());
        // Ending the input stream from the device's side makes the module report the connection
        // lost.
        shadowOf(socket()).getInputStreamFeeder().close();
        waitFor(() -> registered.results.size() == 2);
        assertEquals(Arrays.asList("ACTION_ACL_CONNECTED", "ACTION_ACL_DISCONNECTED"), registered.msgs());

        Answers set = new Answers();
        // setConnectStatusChangeCallback replaces the registered callback, and an explicit
        // disconnect is reported to it as well.
        assertTrue(module.setConnectStatusChangeCallback(set).isFlag());
        module.disconnect(options("MACAddress", MAC, "uuid", ""), new Answers());
        waitFor(() -> set.results.size() == 1);
        module.unRegisterConnectStatusChangeCallback();
        // After unregistering, connecting again reports nothing, so set keeps its single answer.
        connect(MAC, "", new Answers());
        assertEquals(Collections.singletonList("ACTION_ACL_DISCONNECTED"), set.msgs());
    }

    @Test
    public void byteToolParsesAndPrintsHex() {
        // Lower and upper case both parse; 0xFF becomes the byte −1.
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF, 0}, ByteTool.Hex2Bytes("0aFF00"));
        assertNull(ByteTool.Hex2Bytes("ABC"));
        assertNull(ByteTool.Hex2Bytes("0G"));
        // Full-width digits are not in the digit table, so they are refused.
        assertNull(ByteTool.Hex2Bytes("１２"));
        assertEquals("0AFF00", ByteTool.Bytes2Hex(new byte[]{0x0A, (byte) 0xFF, 0}));
    }

    @Test
    public void macPatternTakesColonSlashAndSpaceSeparators() {
        // Android keeps addresses in upper case, so the device is bonded under that form, and the
        // lower-case address below must be normalised to find it.
        shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF")).setBondState(BluetoothDevice.BOND_BONDED);
        assertEquals("连接成功！", connect("aa:bb:cc:dd:ee:ff", "", new Answers()));
        // A slash and a space between pairs are taken as colons, so this names the connection just
        // made.
        assertEquals("当前socket连接可用！", answer(a -> module.checkConnect(options("mac", "AA/BB CC:DD:EE:FF", "uuid", ""), a)));
        for (String bad : new String[]{"001122334455", "00-11-22-33-44-55", "00:11:22:33:44", "0G:11:22:33:44:55"}) {
            // The address is the assertion message, so a failure names the form that was rejected.
            assertEquals(bad, "蓝牙MAC地址不正确！", answer(a -> module.checkConnect(options("mac", bad, "uuid", ""), a)));
        }
    }

    @Test
    public void emptyOptionsAreRefused() {
        for (JSONObject empty : new JSONObject[]{null, new JSONObject()}) {
            // null and an empty object are refused alike; the connection calls end their message
            // with a full-width '！' and the bond calls with '!'.
            assertEquals("options参数错误！", answer(a -> module.checkConnect(empty, a)));
            assertEquals("options参数错误！", answer(a -> module.connect(empty, a, a)));
            assertEquals("options参数错误！", answer(a -> module.disconnect(empty, a)));
            assertEquals("options参数错误！", answer(a -> module.sendData(empty, a)));
            assertEquals("options参数错误!", answer(a -> module.createBond(empty, a)));
            assertEquals("options参数错误!", answer(a -> module.pairBT(empty, a)));
            assertEquals("options参数错误!", answer(a -> module.removeBond(empty, a)));
        }
    }
}
