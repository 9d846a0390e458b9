/*
 * Estimates battery percentage from a history of readings. Each reading is stored raw, and also as
 * a copy held within 3 points of the previous raw reading. A prediction averages the latest seven
 * held copies, adds 25%, limits the result to between 1 and 99, and never reports more than an
 * earlier averaged report. limitDifferencesInArray is a separate static helper that uses no
 * instance state.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.List;

class BatteryPredictor {
  private final List<Integer> batteryReadings = new ArrayList<>();
  private final List<Integer> dampenedReadings = new ArrayList<>();
  private int totalActions = 0;
  /**
   * Starts at 100 so that the first averaged prediction, which is at most 99, is always accepted.
   */
  private int lastReportedValue = 100;

  public BatteryPredictor() {
  }

  public void addBatteryReading(int percentage) {
    int dampenedReading = percentage;

    if (!batteryReadings.isEmpty()) {
      int lastReading = batteryReadings.get(batteryReadings.size() - 1);

      // Compares against the last raw reading, not the last dampened one. Readings of 80 then 70
      // store 77.
      if (lastReading - percentage > 3) {
        dampenedReading = lastReading - 3;
      } else if (percentage - lastReading > 3) {
        dampenedReading = lastReading + 3;
      }
    }

    dampenedReadings.add(dampenedReading);
    batteryReadings.add(percentage);
  }

  public void addActions(int actions) {
    totalActions += actions;
  }

  public int predictBatteryPercentage() {
    if (batteryReadings.isEmpty()) {
      return 100;
    } else if (batteryReadings.size() == 1) {
      int lastReading = batteryReadings.get(0);
      lastReading += (int) (lastReading * 0.25);

      if (lastReading > 99) {
        lastReading = 99;
      }

      return lastReading;
    }

    // Calculate the average of the last 7 readings (or fewer if not available)
    int windowSize = Math.min(7, dampenedReadings.size());
    double averageReading = 0;

    for (int i = dampenedReadings.size() - windowSize; i < dampenedReadings.size(); i++) {
      averageReading += dampenedReadings.get(i);
    }

    averageReading /= windowSize;

    // Increase the average by a 25% buffer
    averageReading += averageReading * 0.25;

    // Impose limits
    if (averageReading > 99) {
      averageReading = 99;
    }

    if (averageReading < 1) {
      averageReading = 1;
    }

    // After the first averaged report, the value can only fall or stay. An average of 50 reports
    // 62 (62.5 truncated), and a later 70 still returns 62.
    if (averageReading > lastReportedValue) {
      return lastReportedValue;
    } else {
      lastReportedValue = (int) (averageReading);
      return lastReportedValue;
    }
  }

  /**
   * Limits each element to within 5 of the previous processed element, so [10, 30, 12] becomes
   * [10, 15, 12]. Lists shorter than 2 are returned as the same instance.
   */
  public static List<Integer> limitDifferencesInArray(List<Integer> inputArray) {
    if (inputArray.size() < 2) {
      return inputArray;
    } else {
      List<Integer> processedArray = new ArrayList<>();
      processedArray.add(inputArray.get(0)); // Add the first number to the processed array

      for (int i = 1; i < inputArray.size(); i++) {
        int previousNumber = processedArray.get(i - 1);
        int currentNumber = inputArray.get(i);
        int diff = currentNumber - previousNumber;

        if (diff > 5) {
          currentNumber = previousNumber + 5; // Limit the increase to 5
        } else if (diff < -5) {
          currentNumber = previousNumber - 5; // Limit the decrease to 5
        }

        processedArray.add(currentNumber);
      }

      return processedArray;
    }
  }

  public int getCurrentNumberOfReadings() {
    return batteryReadings.size();
  }

  public int getTotalActions() {
    return totalActions;
  }
}
