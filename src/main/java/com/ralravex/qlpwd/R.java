package com.ralravex.qlpwd;

public final class R {
  private R() {}
}
