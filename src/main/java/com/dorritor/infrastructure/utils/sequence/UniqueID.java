package com.dorritor.infrastructure.utils.sequence;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * 获得唯一ID帮助类 结构（秒级时间戳左移20位+自增计数, 再拼接3位 hostId）
 *
 */
public class UniqueID
{

    private static Integer number = new Integer(0);

    /**
     * One shared generator, so every caller uses the same node id and sequence state.
     */
    private static final SequenceGenerator sg = new SequenceGenerator();

    /**
     * 该主机（其他子项目，如新零售项目），生成的唯一号
     */
    private String hostId = "";

    private List<Long> queue;

    /**
     * Gets id.
     *
     * @return the id
     */
    public long getId()
    {
        // 默认使用随机 hostId
        return getId(true);
    }

    /**
     * 获取唯一ID.
     *
     * @param isRandom 是否随机 hostId.
     * @return 返回.
     */
    public long getId(boolean isRandom)
    {
        // 获取多线程锁
        synchronized (UniqueID.class)
        {
            // The class lock guards the static counter number, which all instances share.
            return createId(isRandom);
        }
    }

    /**
     * 生成多条 唯一ID.
     *
     * @param number 数量
     * @return the id array
     */
    public List<Long> getIdArray(int number)
    {
        return getIdArray(number, true);
    }

    /**
     * 生成多条 唯一ID.
     * @param number 数量
     * @param isRandom 是否随机 hostId.
     * @return 返回ID.
     */
    public List<Long> getIdArray(int number, boolean isRandom)
    {
        List<Long> retArray = new ArrayList<>();
        synchronized (UniqueID.class)
        {
            for (int i = 0; i < number; i++)
            {
                retArray.add(createId(isRandom));
            }
        }
        return retArray;
    }

    /**
     * 创建单个ID.
     * @param isRandom 是否是randomHostId
     * @return ID
     */
    private long createId(boolean isRandom)
    {
        long uid = 0L;
        Date dt = new Date();
        // Seconds are shifted left 20 bits and a counter is added; the counter wraps at 1000000,
        // below 2^20 (1048576), so it never carries into the seconds.
        uid = dt.getTime() / 1000;
        uid = uid << 20;
        uid += number.intValue();
        number = (number.intValue() + 1) % 1000000;
        String currentHostID = hostId;

        if (isRandom)
        {
            // 解决主键冲突问题,设置随机主项目ID 可以最大限度定义不同项目之间的区别
            Random random = new Random();
            // 产生0-998的随机数
            int randomHostID = random.nextInt(999);
            // 产生的随机数如果只有1位数字/或2位数字，这里要补零处理。
            currentHostID = String.format("%1$03d", randomHostID);
        }

        // The hostId digits are appended in decimal. A random host id gives uid*1000 plus 0..998,
        // e.g. uid 42 and 7 give 42007. A non-digit hostId makes parseLong throw.
        return Long.parseLong(String.valueOf(uid) + currentHostID);
    }

    /**
     * Gets host id.
     *
     * @return the host id
     */
    public String getHostId()
    {
        return this.hostId;
    }

    /**
     * Sets host id.
     *
     * @param hostId the host id
     */
    public void setHostId(String hostId)
    {
        this.hostId = hostId;
    }

    /**
     * 获取唯一ID.
     *
     * @return unique id
     */
    public static long getUniqueID()
    {
        return getUniqueID(true);
    }

    /**
     * Gets node id.
     *
     * @return the node id
     */
    public static long getNodeId()
    {
        return sg.getNodeId();
    }

    /**
     * 获取当前服务器mac.
     * @return mac
     */
    public static String getMac()
    {
        return sg.getMacAdrr();
    }

    /**
     * Gets is ex.
     *
     * @return the is ex
     */
    public static boolean getIsEx()
    {
        return sg.isEx();
    }

    /**
     * 获取唯一ID.
     *
     * @param isRandom 未使用.
     * @return unique id
     */
    public static long getUniqueID(boolean isRandom)
    {
        synchronized (UniqueID.class)
        {
            return sg.nextId();
        }
    }
}
