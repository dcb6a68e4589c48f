/*
 * Shows the connection state as a desktop system tray icon whose image comes from the resource
 * named by the "icon" attribute. The "Up" and "Down" child elements supply the tooltip and balloon
 * text for each state, and the icon starts with the Down text. connectionStatusChanged switches
 * the tooltip and shows a balloon message for the new state.
 */
package com.zalrizo.net.broker.link;

import com.zalrizo.util.ResourceLoader;
import com.zalrizo.util.ResourceLoaderException;
import com.zalrizo.util.xml.XMLData;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class SystemTrayConnectionStatusChangeListener implements IConnectionStatusChangeListener {
    private final TrayIcon trayIcon;
    private final MessageInfo[] messages;

    public SystemTrayConnectionStatusChangeListener(XMLData config) throws ResourceLoaderException, IOException, AWTException {
        // Index 0 holds Up and index 1 holds Down, matching the down ? 1 : 0 lookup in
        // connectionStatusChanged.
        this.messages = new MessageInfo[] {
            newMessageInfo(config, "Up"),
            newMessageInfo(config, "Down")
        };

        byte[] bytes = ResourceLoader.load(config.getAttributeStringValue("icon"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));

        this.trayIcon = new TrayIcon(image, messages[1].getTooltip());

        // SystemTray.getSystemTray throws UnsupportedOperationException where no tray is
        // supported, and add throws AWTException when the tray is unavailable, so construction
        // fails in both cases.
        SystemTray.getSystemTray().add(this.trayIcon);
    }

    public void connectionStatusChanged(ICommunicationLink oldie, ICommunicationLink newbie, boolean down) {
        if(null != trayIcon) {
            MessageInfo msgInfo = messages[down ? 1 : 0];

            trayIcon.setToolTip(msgInfo.getTooltip());
            trayIcon.displayMessage(msgInfo.getCaption(), msgInfo.getMessage(), msgInfo.getType());
        }
    }

    /**
     * A missing child element is replaced by an empty one, and defaults from the parent config let
     * attributes fall back to the parent. The caption falls back to "name" and then to null, and
     * the message defaults to the tag name. The type is upper-cased into TrayIcon.MessageType, so
     * "warning" becomes WARNING, while an unknown value makes valueOf throw
     * IllegalArgumentException.
     */
    static MessageInfo newMessageInfo(XMLData config, String tagName) {
        XMLData data = config.getDocumentPart(tagName, false);

        if(null == data) {
            data = XMLData.newInstance(tagName);
        }

        data.setDefaultData(config);

        return new MessageInfo(data.getAttributeStringValue("caption", data.getAttributeStringValue("name", null)),
            data.getAttributeStringValue("message", tagName),
            TrayIcon.MessageType.valueOf(data.getAttributeStringValue("type", "none").toUpperCase()));
    }

    static class MessageInfo {
        final String caption_;
        final String message_;
        final TrayIcon.MessageType type_;

        MessageInfo(String caption, String message, TrayIcon.MessageType type) {
            this.caption_ = caption;
            this.message_ = message;
            this.type_ = type;
        }

        String getCaption() {
            return caption_;
        }

        String getMessage() {
            return message_;
        }

        TrayIcon.MessageType getType() {
            return type_;
        }

        /**
         * String concatenation turns a null caption into text, so a null caption with message
         * "Down" gives "null\nDown".
         */
        String getTooltip() {
            return caption_ + '\n' + message_;
        }
    }

}
