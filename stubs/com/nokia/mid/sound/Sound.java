package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API's Sound, which no registry serves: a tone that is not played but
 * printed, with the gain it would have.
 */
public class Sound
{
    private final int frequency;
    private final long duration;
    private int gain = 255;

    public Sound(int frequency, long duration)
    {
        this.frequency = frequency;
        this.duration = duration;
    }

    public void setGain(int gain)
    {
        this.gain = gain;
    }

    /**
     * The loop count is ignored; Nokia's repeats the tone.
     */
    public void play(int loop)
    {
        System.out.println("beep " + frequency + " Hz " + duration + " ms gain " + gain);
    }

    public void stop()
    {
    }
}
