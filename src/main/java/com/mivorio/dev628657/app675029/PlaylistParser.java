/*
 * Contract for parsers that turn a byte stream plus URL, name, id, kind and tag into a ParseResult
 * holding playlist info, items and a completeness flag.
 */
package com.mivorio.dev628657.app675029;

import java.io.ByteArrayInputStream;
import java.util.List;

public interface PlaylistParser {
  List<String> getNames();

  boolean hasMore();
  void close();
  ParseResult parse(ByteArrayInputStream is, String url, String name, String id, AudioItem.ItemKind kind, String sourceTag);

  final class ParseResult {
    public PlaylistInfo info;
    public List<AudioItem> items;
    public boolean complete;
  }
}
