package com.example.unipluginbadge;

public final class R {
  private R() {}
}
