/*
 * Builds a screen with a hex-entry field, a Send button and a status text, then creates and
 * connects a Wireless on a single-thread executor. Every later Wireless call is queued on that
 * same executor, so each one runs after the constructor and never overlaps another. A send parses
 * the typed bytes and copies them into the shared buffer. It then writes them, reads the reply
 * back into that buffer and posts the result to the status text. onDestroy queues a disconnect
 * behind any pending sends.
 */
package com.elretec.manager.transports;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Launcher: does the part of the native caller. Wireless prepares a Looper on the thread that
 * builds it, so it is built, and every call made, on one thread of its own.
 */
public class WirelessActivity extends Activity
{
    /**
     * Shared with Wireless: a send copies its packet here before write(n), and read() leaves the
     * reply here for dumpArray, so it is touched only on the transport thread.
     */
    byte[] _exchange = new byte[512];
    /**
     * One thread runs tasks in submission order, so the construction at onCreate finishes before
     * any send or disconnect task reads _wireless.
     */
    ExecutorService _transport = Executors.newSingleThreadExecutor();
    Wireless _wireless;

    TextView _status;
    EditText _packet;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Views in code: R holds no layout
        _status = new TextView(this);
        _packet = new EditText(this);
        Button send = new Button(this);
        send.setText("Send");
        send.setOnClickListener(view -> send(_packet.getText().toString()));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(_packet);
        layout.addView(send);
        layout.addView(_status);
        setContentView(layout);

        // Major version from the release string, e.g. "12.1" splits to "12" and gives 12.
        int osVersion = Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]);
        _transport.execute(() -> {
            _wireless = new Wireless(this, _exchange, osVersion);
            // On success the status shows the device name, otherwise the reason the connect
            // failed.
            show(_wireless.connect() ? _wireless.name() : _wireless.getLastError());
        });
    }

    /** Hex bytes separated by spaces, as dumpArray prints them. */
    void send(String text)
    {
        // Trimming first keeps a leading space from making an empty token; " 0a FF " gives two
        // tokens, while empty text gives one empty token that the check below rejects.
        String[] tokens = text.trim().split("\\s+");
        byte[] packet = new byte[tokens.length];
        for(int i = 0; i < tokens.length; i++)
        {
            // One or two hex digits only, so "1FF" is refused and nothing of that packet is sent.
            if(!tokens[i].matches("[0-9A-Fa-f]{1,2}")) {
                show("Not a hex byte: '" + tokens[i] + "'");
                return;
            }
            // Parses to 0..255; the cast wraps values above 127, e.g. FF becomes -1.
            packet[i] = (byte)Integer.parseInt(tokens[i], 16);
        }

        _transport.execute(() -> {
            System.arraycopy(packet, 0, _exchange, 0, packet.length);
            if(!_wireless.write(packet.length)) {
                show(_wireless.getLastError());
                return;
            }
            // A result of zero or less means no reply, and getLastError explains why.
            int size = _wireless.read();
            show(size > 0 ? _wireless.dumpArray(_exchange, size) : _wireless.getLastError());
        });
    }

    void show(String line)
    {
        // Called from the transport thread, but views may only be changed on the UI thread.
        runOnUiThread(() -> _status.append(line + "\n"));
    }

    @Override
    protected void onDestroy()
    {
        // Queued, so it runs after any pending sends; shutdown then lets queued tasks finish but
        // accepts no new ones.
        _transport.execute(() -> _wireless.disconnect());
        _transport.shutdown();
        super.onDestroy();
    }
}
