package com.mimedor.cookingtimerclock;

public final class R {
  private R() {}
}
