// Stand-in for the Nokia UI API's Sound, written for this project because no registry serves
// that API: the phone's speaker, which prints what it was asked to play.
package com.nokia.mid.sound;

public class Sound {
    private byte[] data;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
    }

    public void setGain(int gain) {
        System.out.println("sound: gain " + gain);
    }

    public void play(int loops) {
        System.out.println("sound: play " + data.length + " bytes, " + loops + " time(s)");
    }

    public void stop() {
        System.out.println("sound: stop");
    }
}
