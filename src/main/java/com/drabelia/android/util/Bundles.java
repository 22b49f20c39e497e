package com.drabelia.android.util;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Bundles
{
  /**
   * A null list writes nothing and leaves any existing value under key in place.
   */
  public static void putLongList(@NonNull String key, @Nullable List<Long> list, @NonNull Bundle bundle)
  {
    if (list == null)
    {
      return;
    }

    long[] primitives = new long[list.size()];
    for (int i = 0; i < list.size(); i++)
    {
      // Unboxing a null element throws NullPointerException.
      primitives[i] = list.get(i);
    }

    bundle.putLongArray(key, primitives);
  }

  public static List<Long> getLongList(@NonNull String key, @NonNull Bundle bundle)
  {
    long[] primitives = bundle.getLongArray(key);
    if (primitives == null)
    {
      return null;
    }

    // always makes a new list, so we are not sharing the instance of the initial list
    List<Long> result = new ArrayList<>(primitives.length);
    for (long primitive : primitives)
    {
      result.add(primitive);
    }

    return result;
  }

  /**
   * Puts a date with the given key into the bundle
   * Using the date's time for this
   * @param date can be null
   */
  public static void putDate(String key, Date date, Bundle bundle)
  {
    // -1 stands for null. A Date one millisecond before the epoch also reads back as null.
    long time = (date == null) ? -1 : date.getTime();
    bundle.putLong(key, time);
  }

  /**
   * gets date saved in {@code putDate}
   * @return null if {@code putDate} was previously called with (key, null) as arguments for the given bundle
   */
  public static Date getDate(String key, Bundle bundle)
  {
    // A missing key defaults to -1 as well, so it also yields null.
    long time = bundle.getLong(key, -1);
    return (time == -1) ? null : new Date(time);
  }
}
