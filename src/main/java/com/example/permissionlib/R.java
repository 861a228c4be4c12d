package com.example.permissionlib;

/**
 * R 类用于存放资源文件 ID。
 */
public final class R {

    /**
     * 私有构造方法，防止实例化。
     */
    private R() {
    }
}
