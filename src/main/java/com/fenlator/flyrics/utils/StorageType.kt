package com.fenlator.flyrics.utils

/**
 * Only these two storage locations are distinguished.
 */
enum class StorageType {
    INTERNAL,   // 내부 저장소
    EXTERNAL    // 외부 저장소
}
