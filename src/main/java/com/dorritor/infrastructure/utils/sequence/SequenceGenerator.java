/*
 * Generates 64-bit ids that pack milliseconds since CUSTOM_EPOCH above bit 22, a 16-bit node id in
 * bits 6 to 21 and a 6-bit per-millisecond counter in bits 0 to 5. The node id is either passed in
 * or derived by createNodeId from the hash of the host's hardware addresses. nextId keeps
 * lastTimestamp and sequence between calls and is synchronized, so one instance can be shared by
 * threads. parseId and formatId reverse the packing with masks built by diode.
 */
package com.dorritor.infrastructure.utils.sequence;

import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成 id: uid = timestamp<<22 | nodeId<<6 | sequence
 * timestamp 精确到毫秒    41位
 * nodeId    16位（基于 mac_address + hashCode）
 * sequence  6位
 * 首位 1位不使用
 *
 */
public class SequenceGenerator
{

	private static final Logger logger = LoggerFactory.getLogger(SequenceGenerator.class);

	private final long unusedBits = 1L;

	private final long timestampBits = 41L;

	private final long workerIdBits = 16L;

	private final long sequenceBits = 6L;

	/**
	 * 设置需要的位数
	 */
	private static final int NODE_ID_BITS = 16;
	private static final int SEQUENCE_BITS = 6;
	/**
	 * 22 is the 16 node bits plus the 6 sequence bits, so timestamp, node and sequence occupy
	 * separate bit ranges in nextId and parseId.
	 */
	private static final int timestampLeftShift = 22;
	private static final int datacenterShift = 22;
	private static final int nodeShift = 6;
	private final long timestampShift = workerIdBits + sequenceBits;

	private final long datacenterIdShift = workerIdBits + sequenceBits;

	private final long workerIdShift = sequenceBits;

	/**
	 * maxNodeId is 65535 and maxSequence is 63; both serve as range limits and as low-bit masks.
	 */
	private static final int maxNodeId = (int) (Math.pow(2, NODE_ID_BITS) - 1);
	private static final int maxSequence = (int) (Math.pow(2, SEQUENCE_BITS) - 1);

	/**
	 * 自定义的起始时间
	 */
	private static final long CUSTOM_EPOCH = 1420070400000L;
	private final long epoch = CUSTOM_EPOCH;

	private final int nodeId;
	/**
	 * State carried between nextId calls; only touched inside the synchronized nextId.
	 */
	private long lastTimestamp = -1L;
	private long sequence = 0L;

	private String macAdrr;
	private boolean isEx;

	/**
	 * Accepts 0 to 65535; macAdrr then stays null and isEx false.
	 */
	public SequenceGenerator(int nodeId)
	{
		if (nodeId < 0 || nodeId > maxNodeId)
		{
			throw new IllegalArgumentException(String.format("NodeId must be between %d and %d", 0, maxNodeId));
		}
		this.nodeId = nodeId;
	}

	/**
	 * 自动生产nodeid
	 */
	public SequenceGenerator()
	{
		// createNodeId returns its results as strings in the order node id, hardware-address
		// string, exception flag.
		String[] info = createNodeId();
		this.nodeId = Integer.valueOf(info[0]);
		this.macAdrr = info[1];
		this.isEx = Boolean.valueOf(info[2]);
	}

	public int getNodeId()
	{
		return nodeId;
	}

	public String getMacAdrr()
	{
		return this.macAdrr;
	}

	public void setMacAdrr(String macAdrr)
	{
		this.macAdrr = macAdrr;
	}

	public boolean isEx()
	{
		return isEx;
	}

	public void setEx(boolean isEx)
	{
		this.isEx = isEx;
	}

	/**
	 * 获取下一个 sequence id
	 * 
	 * @return sequence id
	 */
	public synchronized long nextId()
	{
		long currentTimestamp = timestamp();

		// A clock that moved backwards throws rather than risk repeating an id already handed out.
		if (currentTimestamp < lastTimestamp)
		{
			throw new IllegalStateException("Invalid System Clock!");
		}

		if (currentTimestamp == lastTimestamp)
		{
			// Within one millisecond the counter runs 0 to 63; the 65th call masks 64 to 0 and
			// spins until the clock advances.
			sequence = (sequence + 1) & maxSequence;
			if (sequence == 0)
			{
				// Sequence Exhausted, wait till next millisecond.
				currentTimestamp = waitNextMillis(currentTimestamp);
			}
		}
		else
		{
			// reset sequence to start with zero for the next millisecond
			sequence = 0;
		}

		lastTimestamp = currentTimestamp;

		// Example: 1000 ms after the epoch, node 5, sequence 3 gives 1000<<22 = 4194304000, plus
		// 5<<6 = 320, plus 3, so 4194304323.
		long id = currentTimestamp << timestampLeftShift;

		id |= (nodeId << nodeShift);
		id |= sequence;

		return id;
	}

	// Get current timestamp in milliseconds, adjust for the custom epoch.
	private static long timestamp()
	{
		return Instant.now().toEpochMilli() - CUSTOM_EPOCH;
	}

	// Block and wait till next millisecond
	private long waitNextMillis(long currentTimestamp)
	{
		while (currentTimestamp == lastTimestamp)
		{
			currentTimestamp = timestamp();
		}
		return currentTimestamp;
	}

	/**
	 * Concatenates the upper-case hex of every interface's hardware address, hashes that string
	 * and keeps the low 16 bits, so the same set of interfaces yields the same node id.
	 */
	private String[] createNodeId()
	{
		String[] res = new String[3];

		int nodeId;
		String macAdr = "";
		boolean isEx = false;

		try
		{
			final StringBuilder sb = new StringBuilder();
			final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
			while (networkInterfaces.hasMoreElements())
			{
				final NetworkInterface networkInterface = networkInterfaces.nextElement();
				final byte[] mac = networkInterface.getHardwareAddress();
				if (mac != null)
				{
					for (int i = 0; i < mac.length; i++)
					{
						sb.append(String.format("%02X", mac[i]));
					}
				}
			}
			macAdr = sb.toString();

			nodeId = macAdr.hashCode();
		}
		catch (Exception ex)
		{
			isEx = true;
			// If enumerating interfaces throws, a random int is used instead and isEx records that
			// fallback.
			nodeId = (new SecureRandom().nextInt());
		}
		// 基于（ Mac地址 + hashCode ）创建一个固定的16位nodeid
		nodeId = nodeId & maxNodeId;

		res[0] = String.valueOf(nodeId);
		res[1] = macAdr;
		res[2] = String.valueOf(isEx);

		return res;
	}

	// [时间戳(41位)][机器ID(16位)][自增序列(6位)]
	public long[] parseId(long id)
	{
		// Slot 0 holds absolute epoch milliseconds, 1 the node id, 2 the sequence, 3 the
		// milliseconds since CUSTOM_EPOCH; slot 4 stays 0.
		long[] arr = new long[5];

		// diode(1, 41) keeps bits 22 to 62, diode(42, 16) bits 6 to 21 and diode(58, 6) bits 0 to
		// 5.
		arr[3] = (id & diode(1, 41)) >> timestampLeftShift;
		arr[0] = arr[3] + CUSTOM_EPOCH;
		arr[1] = (id & diode(42, 16)) >> nodeShift;
		arr[2] = (id & diode(58, 6));

		return arr;
	}

	public String formatId(long id)
	{
		long[] arr = parseId(id);
		// SimpleDateFormat renders in the JVM's default time zone.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(arr[0]));
		return String.format("%s, %d, %d", time, arr[1], arr[2]);
	}

	/**
	 * 二极管 截取二进制串
	 * 
	 * 0 1 0 0 1 1 ...1 1 0 1
	 * 
	 * @param offset 跳过左边的位数
	 * @param length 有效位的个数
	 * @return 对应位为1的掩码
	 */
	private long diode(long offset, long length)
	{

		// Example: offset 58, length 6 gives lb 6 and rb 0; (-1L<<6) ^ -1L leaves only bits 0 to 5
		// set, value 63.
		int lb = (int) (64 - offset);
		int rb = (int) (64 - (offset + length));

		return (( -1L << lb) ^ (( -1L << rb)));
	}

	/**
	 * Logs formatId for fixed ids and prints how the 65535 mask in createNodeId reduces sample
	 * twelve-hex-digit strings' hashes.
	 */
	public static void mainX(String[] args)
	{

		SequenceGenerator sg = new SequenceGenerator();

		Long pk = 606302813482483712L;
		logger.debug(sg.formatId(pk));

		Long pk1 = 606031338417340421L;
		logger.debug(sg.formatId(pk1));

		Long pk2 = 606031190928572417L;
		logger.debug(sg.formatId(pk2));

		System.out.println("0A58CB007101---|---" + "0A58CB007101".hashCode() + "---|---" + ("0A58CB007101".hashCode() & 65535));
		System.out.println("0A58CB007102---|---" + "0A58CB007102".hashCode() + "---|---" + ("0A58CB007102".hashCode() & 65535));
		System.out.println("0A58CB007103---|---" + "0A58CB007103".hashCode() + "---|---" + ("0A58CB007103".hashCode() & 65535));
		System.out.println("0A58CB007104---|---" + "0A58CB007104".hashCode() + "---|---" + ("0A58CB007104".hashCode() & 65535));
		System.out.println("0A58CB007105---|---" + "0A58CB007105".hashCode() + "---|---" + ("0A58CB007105".hashCode() & 65535));
		System.out.println("0A58CB007106---|---" + "0A58CB007106".hashCode() + "---|---" + ("0A58CB007106".hashCode() & 65535));
		System.out.println("0A58CB007107---|---" + "0A58CB007107".hashCode() + "---|---" + ("0A58CB007107".hashCode() & 65535));
		System.out.println("0A58CB007108---|---" + "0A58CB007108".hashCode() + "---|---" + ("0A58CB007108".hashCode() & 65535));

		System.out.println(Integer.toBinaryString(1317729166));
		System.out.println(Integer.toBinaryString(65535));
		System.out.println(Instant.now().toEpochMilli());
	}

}
