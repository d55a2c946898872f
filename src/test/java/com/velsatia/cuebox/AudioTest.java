/*
 * Checks CueAudioIn and CueAudioOut through the page bridge under Robolectric, with devices built
 * by reflection and handed to the shadow AudioManager before each Page is created. Capture tests
 * feed the shadow AudioRecord numbered samples and decode the base64 PCM script a tap thread sends
 * to the page. Playback tests collect what the shadow AudioTrack was given, and @After destroys
 * the activity so its helpers stop.
 */
package com.velsatia.cuebox;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    static final AudioDeviceInfo MIC = device(AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Mic", 1);
    static final AudioDeviceInfo SPEAKER = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Speaker", 2);
    static final AudioDeviceInfo DESK = device(AudioDeviceInfo.TYPE_USB_DEVICE, 7, "Desk", 4);

    /** A device as AudioManager lists it, at 48 kHz. */
    static AudioDeviceInfo device(int type, int id, String name, int channels) {
        AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // The builder only sets a type, so the id, name, rates and channel layout are written
        // straight into the device's private AudioPort and its handle.
        Object port = ReflectionHelpers.getField(d, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(AudioPort.class, port, "mName", name);
        ReflectionHelpers.setField(AudioPort.class, port, "mSamplingRates", new int[] {48000});
        // The positional channel masks stay empty, so the channel count comes only from the index
        // mask: 4 channels gives (1 << 4) - 1 = 0b1111, which the list reports as inCh 4.
        ReflectionHelpers.setField(AudioPort.class, port, "mChannelMasks", new int[0]);
        ReflectionHelpers.setField(AudioPort.class, port, "mChannelIndexMasks", new int[] {(1 << channels) - 1});
        return d;
    }

    static ShadowAudioManager audio() {
        return shadowOf((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE));
    }

    Page page;

    @After public void close() { page.controller.destroy(); }

    @Test public void listShowsUsbInputsOnly() {
        // MIC is built in, so only the USB DESK appears, with a uid made from its port id 7.
        audio().setInputDevices(List.of(MIC, DESK));
        page = new Page();
        assertEquals("[{\"uid\":\"android:7\",\"name\":\"Desk\",\"mfr\":\"\",\"model\":\"\",\"inCh\":4,\"outCh\":0,"
            + "\"rate\":48000,\"def\":false,\"loose\":true}]", page.bridge.audioInList());
    }

    @Test public void recordStreamsTheChosenChannelsUntilStopped() throws Exception {
        audio().setInputDevices(List.of(DESK));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
                // Each sample encodes its position: sample 5 of a 4-channel buffer is frame 1,
                // channel 1, so it holds 1 * 16 + 1 = 17.
                for (int i = 0; i < size; i++) buf[off + i] = (short) (i / 4 * 16 + i % 4);   // frame * 16 + channel
                try { Thread.sleep(5); } catch (InterruptedException e) { return 0; }
                return size;
            }
        });
        page = new Page();
        // Index 1 with n 2 takes channels 1 and 2 of DESK's four, which the reply reports as n 2
        // of total 4.
        assertEquals("{\"result\":{\"rate\":48000,\"n\":2,\"total\":4,\"name\":\"Desk\"}}",
            page.bridge.audioInStart("t", "android:7", 1, 2));
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(page.app).getLastRequestedPermission().requestedPermissions[0]);
        String js = page.js("window.__macAudio&&__macAudio._pcm('t','");
        // Splitting the script on single quotes leaves the tap name at position 1 and the base64
        // data at position 3.
        ByteBuffer pcm = ByteBuffer.wrap(Base64.decode(js.split("'")[3], 0)).order(ByteOrder.LITTLE_ENDIAN);
        // 480 frames of 2 channels at 2 bytes each, which is 10 ms at 48 kHz: 480 × 2 × 2 = 1920
        // bytes.
        assertEquals(2 * 2 * 480, pcm.remaining());
        // Frame 0 gives channels 1 and 2 as 1 and 2; frame 1 gives 16 + 1 and 16 + 2, that is 17
        // and 18.
        assertArrayEquals(new short[] {1, 2, 17, 18}, new short[] {pcm.getShort(), pcm.getShort(), pcm.getShort(), pcm.getShort()});

        // The thread is fetched before stopping, so the test can check that stop has ended it by
        // the time it returns.
        Thread tap = page.app.audioIn.taps.get("t");
        page.bridge.audioInStop("t");
        assertFalse(tap.isAlive());
    }

    @Test public void recordRefusesAnUnpluggedDeviceAndAMissingInput() {
        audio().setInputDevices(List.of(MIC, DESK));
        page = new Page();
        // MIC is a listed input but not a USB one, so its uid counts as not plugged in. Index 4 on
        // a 4-channel device asks for a fifth input and is refused, and neither call leaves a tap
        // behind.
        assertEquals("{\"error\":\"그 장치가 지금 꽂혀 있지 않아요\"}", page.bridge.audioInStart("t", "android:1", 0, 1));
        assertEquals("{\"error\":\"이 기기에서는 이 장치를 4채널까지만 받을 수 있어요 (5번 입력 없음)\"}",
            page.bridge.audioInStart("t", "android:7", 4, 1));
        assertTrue(page.app.audioIn.taps.isEmpty());
    }

    @Test public void listShowsUsbOutputsOnly() {
        audio().setOutputDevices(List.of(SPEAKER, device(AudioDeviceInfo.TYPE_USB_HEADSET, 8, "Phones", 2)));
        page = new Page();
        assertEquals("[{\"uid\":\"android:8\",\"name\":\"Phones\",\"outCh\":2}]", page.bridge.audioOutList());
    }

    @Test public void playSendsThePagesPcmToTheDevice() throws Exception {
        audio().setOutputDevices(List.of(SPEAKER, DESK));
        ByteArrayOutputStream played = new ByteArrayOutputStream();
        // The listener runs on the playing thread for every buffer written to any AudioTrack, so
        // the writes and the final read lock on played.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> { synchronized (played) { played.write(data, 0, data.length); } });
        page = new Page();
        // An empty uid picks the USB output, DESK here, and the reply echoes the requested rate of
        // 44100.
        assertEquals("{\"result\":{\"name\":\"Desk\",\"uid\":\"android:7\",\"rate\":44100}}", page.bridge.audioOutStart("", 44100));
        byte[] pcm = {1, 0, 2, 0, 3, 0, 4, 0};
        page.bridge.audioOutPcm(Base64.encodeToString(pcm, Base64.NO_WRAP));
        // Polls every 10 ms, for at most 2 s, until all eight bytes have been played.
        for (int i = 0; i < 200 && played.size() < pcm.length; i++) Thread.sleep(10);
        synchronized (played) { assertArrayEquals(pcm, played.toByteArray()); }
        page.bridge.audioOutStop();
        assertFalse(page.app.audioOut.on);
    }

    @Test public void playRefusesWhenNoUsbOutputIsPlugged() {
        audio().setOutputDevices(List.of(SPEAKER));
        page = new Page();
        assertEquals("{\"error\":\"USB 출력 장치가 꽂혀 있지 않아요\"}", page.bridge.audioOutStart("", 48000));
    }
}
