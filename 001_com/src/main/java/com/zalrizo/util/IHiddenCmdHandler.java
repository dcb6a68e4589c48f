package com.zalrizo.util;

/**
 * Command handler left out of the help listing and of the command history.
 */
public interface IHiddenCmdHandler extends ICmdHandler {
}
