/*
 * Handles one command; parts hold the split tokens, with arguments starting at index one.
 */
package com.elvavo.knoll.internal;

/** 命令处理器。 */
public interface CommandHandler {
  void handle(String[] parts);
}
