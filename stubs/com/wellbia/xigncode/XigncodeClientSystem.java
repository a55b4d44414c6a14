// Stand-in for the anti-cheat engine's callback type, which is not rebuilt here.
package com.wellbia.xigncode;

public class XigncodeClientSystem {
    public interface Callback {
        void OnHackDetected(int code, String message);

        void OnLog(String message);

        int SendPacket(byte[] packet);
    }
}
