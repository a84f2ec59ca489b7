package org.veltetia.core

/**
 * 解码后的文件：名称、MIME 类型与字节内容。
 */
class DecodedFile(
    val name: String,
    val mime: String,
    val bytes: ByteArray
)
