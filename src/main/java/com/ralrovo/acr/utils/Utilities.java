/*
 * Converts between a playback position in milliseconds, a 0–100 percentage and a timer string; all
 * three work in whole seconds, dropping the millisecond remainder.
 */
package com.ralrovo.acr.utils;

public class Utilities {

    public int getPercentage(long currentDuration, long totalDuration) {
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds   = (int) (totalDuration  / 1000);

        // calculating percentage
        double percentage = (((double) currentSeconds) / totalSeconds) * 100;

        return (Double.valueOf(percentage)).intValue();

    }

    public int progressToTimer(int progress, int totalDuration) {
        totalDuration = totalDuration / 1000;
        // Example: progress 25 with a 120 000 ms total gives 30 seconds, returned as 30 000 ms.
        int currentDuration = (int) ((((double)progress) / 100) * totalDuration);

        // return current duration in milliseconds
        return currentDuration * 1000;
    }


    public String formatDuration(long milliseconds) {
        int hours = (int) (milliseconds / (1000 * 60 * 60));
        int minutes = (int) (milliseconds % (1000 * 60 * 60)) / (1000 * 60);
        int seconds = (int) (milliseconds % (1000 * 60 * 60) % (1000 * 60) / 1000);
        // Add hours if there
        String finalTimerString = "";
        if(hours > 0){
            // Minutes are not zero-padded, so 3 723 000 ms formats as 1:2:03; under an hour, 65
            // 000 ms gives 1:05.
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        String secondsString = "";
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;
        }
        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }
}
