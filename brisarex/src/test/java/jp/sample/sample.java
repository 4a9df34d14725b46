package jp.sample;

import jp.brisarex.SampleUnit;

/**
 * Jp-Unitが無いJarで既定として読まれるクラス（jp.名前.名前）
 */
public class sample extends SampleUnit {
}
