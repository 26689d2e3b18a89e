/*
 * A stand-in fix so that JXTA 2.5's version check passes on Java 9 and later: a -javaagent that
 * loads before JXTA. StdPeerGroup.isCompatible() asks
 * Package.getPackage("java.lang").isCompatibleWith(...), which throws "Empty version string" on
 * Java 9+, so every module is refused. For net/jxta/impl/peergroup/StdPeerGroup only, this
 * rewrites the constant pool's CONSTANT_Utf8 "java.lang" to "net.jxta.impl.peergroup", a package
 * whose Specification-Version comes from the JXTA jar's manifest.
 */
package jxta.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

public final class VersionCheckAgent implements ClassFileTransformer
{
	private static final String TARGET_CLASS = "net/jxta/impl/peergroup/StdPeerGroup";
	private static final String FROM = "java.lang";
	private static final String TO = "net.jxta.impl.peergroup";

	public static void premain(String args, Instrumentation inst)
	{
		inst.addTransformer(new VersionCheckAgent());
	}

	public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
			ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException
	{
		if (!TARGET_CLASS.equals(className))
		{
			return null;
		}
		try
		{
			return rewrite(classfileBuffer);
		}
		catch (IOException e)
		{
			throw new IllegalClassFormatException(className + ": " + e.getMessage());
		}
	}

	/*
	 * Copies the class file, replacing every CONSTANT_Utf8 equal to FROM by TO. Everything after
	 * the constant pool is copied unchanged (nothing there holds constant pool byte offsets).
	 */
	private static byte[] rewrite(byte[] bytes) throws IOException
	{
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(bytes.length + TO.length());
		DataOutputStream out = new DataOutputStream(buffer);

		out.writeInt(in.readInt());       // magic
		out.writeShort(in.readUnsignedShort()); // minor_version
		out.writeShort(in.readUnsignedShort()); // major_version
		int count = in.readUnsignedShort();
		out.writeShort(count);
		// Entries are numbered 1 .. count-1; long and double take two slots.
		for (int idx = 1; idx < count; idx++)
		{
			int tag = in.readUnsignedByte();
			out.writeByte(tag);
			switch (tag)
			{
				case 1: // Utf8
					String value = in.readUTF();
					out.writeUTF(FROM.equals(value) ? TO : value);
					break;
				case 7:  // Class
				case 8:  // String
				case 16: // MethodType
				case 19: // Module
				case 20: // Package
					out.writeShort(in.readUnsignedShort());
					break;
				case 15: // MethodHandle
					out.writeByte(in.readUnsignedByte());
					out.writeShort(in.readUnsignedShort());
					break;
				case 3:  // Integer
				case 4:  // Float
				case 9:  // Fieldref
				case 10: // Methodref
				case 11: // InterfaceMethodref
				case 12: // NameAndType
				case 17: // Dynamic
				case 18: // InvokeDynamic
					out.writeInt(in.readInt());
					break;
				case 5: // Long
				case 6: // Double
					out.writeLong(in.readLong());
					idx++;
					break;
				default:
					throw new IOException("unknown constant pool tag " + tag + " at entry " + idx);
			}
		}
		// The rest of the class file (access flags onwards) is copied as it stands.
		byte[] rest = new byte[in.available()];
		in.readFully(rest);
		out.write(rest);
		out.flush();
		return buffer.toByteArray();
	}
}
