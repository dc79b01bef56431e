package com.ai.aif.msgframe.common.util;

import com.ai.aif.msgframe.common.exception.MsgFrameClientException;
import com.ai.aif.msgframe.common.message.MsgFMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * Byte forms of messages and the opening of configuration files.
 */
public final class MsgUtil {

	private MsgUtil() {
	}

	/**
	 * The body's bytes for its type: UTF-8 text, the bytes themselves, or the serialized object.
	 */
	public static byte[] transMessage(MsgFMessage message, String messageType) throws MsgFrameClientException {
		if ("text".equals(messageType)) {
			return ((String) message.getBody()).getBytes(StandardCharsets.UTF_8);
		}
		if ("bytes".equals(messageType)) {
			return (byte[]) message.getBody();
		}
		return serializeObject(message.getBody());
	}

	/**
	 * Java serialization of the given object.
	 */
	public static byte[] serializeObject(Serializable object) throws MsgFrameClientException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(object);
		} catch (IOException e) {
			throw new MsgFrameClientException("消息序列化失败", e);
		}
		return bytes.toByteArray();
	}

	/**
	 * Opens the file at this path, or else the classpath resource of that name; null when neither
	 * exists.
	 */
	public static InputStream openFileOrResource(String path) throws IOException {
		File file = new File(path);
		if (file.isFile()) {
			return new FileInputStream(file);
		}
		return MsgUtil.class.getClassLoader().getResourceAsStream(path);
	}
}
