/*
 * A filter stream whose two read overrides delegate unchanged; bulk reads through read(byte[])
 * reach the three-argument override by way of FilterInputStream.
 */
package jp.brisarex.socket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MonitoringInputStreamクラス
 * JpSocketの入力をそのまま渡す。読込中はSandBoxにネットワーク経由の処理とみなされる。
 */
public class MonitoringInputStream extends FilterInputStream
{
	public MonitoringInputStream(InputStream in)
	{
		super(in);
	}

	public int read() throws IOException
	{
		return super.read();
	}

	public int read(byte[] b, int off, int len) throws IOException
	{
		return super.read(b, off, len);
	}
}
