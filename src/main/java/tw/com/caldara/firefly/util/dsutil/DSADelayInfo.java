package tw.com.caldara.firefly.util.dsutil;

/**
 * 用來設定 Delay 類型的 DSA 呼叫資訊。
 * 
 */
public class DSADelayInfo {

    /**
     * Delay 類型 DSA 要求的屬性 - Delay ID。
     */
    public static final String ATTR_DELAY_ID = "DelayID";

    /**
     * Delay 類型 DSA - 進程狀態 - 已完成。
     */
    public static final String PROC_COMPLETED = "Completed";

    /**
     * Delay 類型 DSA - 進程狀態 - 執行中。
     */
    public static final String PROC_EXECUTING = "Executing";

    /**
     * Delay 類型 DSA - 進程狀態 - 準備中。
     */
    public static final String PROC_PREPARING = "Preparing";

    /**
     * Delay 類型 DSA 呼叫結果屬性 - Delay Hint。
     */
    public static final String ATTR_DELAY = "Delay";

}
