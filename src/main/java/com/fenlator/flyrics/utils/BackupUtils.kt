package com.fenlator.flyrics.utils

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.fenlator.flyrics.R
import com.fenlator.flyrics.logging.Logger
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.exception.ZipException

object BackupUtils {

    private const val TAG = "BackupUtils"

    /**
     * 데이터를 ZIP 파일로 백업 (SAF DocumentFile 사용)
     * @param context 애플리케이션 컨텍스트
     * @param sourceDirectories 압축할 디렉토리 리스트 (예: 내부 저장소 데이터 디렉토리)
     * @param destinationDirectory 저장할 디렉토리 (예: 외부 저장소의 특정 폴더)
     * @return 성공 시 true, 실패 시 false
     */
    suspend fun backupDataAsZip(
        context: Context,
        sourceDirectories: List<File>,
        destinationDirectory: DocumentFile // 외부 저장소의 폴더 (SAF DocumentFile로 접근해야 함)
    ): Boolean {
        // Locale.US keeps the timestamp digits ASCII. The name has one-second resolution.
        val zipFileName = "Backup_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.zip"
        val tempZipFile = File(context.cacheDir, zipFileName)
        // Any I/O error, ZipException included, gives false, and the temporary zip is deleted on
        // every path.
        return try {
            // ZipFile 생성 및 항목 추가 (백그라운드 스레드에서 실행되므로 동기 처리)
            withContext(Dispatchers.IO) {
                val zipFile = ZipFile(tempZipFile.absolutePath)
                sourceDirectories.forEach { directory ->
                    zipFile.addFolder(directory)
                }
            }

            // ZIP 파일을 외부 저장소에 저장
            val backupZipFile = destinationDirectory.createFile("application/zip", zipFileName)?.uri ?: return false
            val outputStream = context.contentResolver.openOutputStream(backupZipFile) ?: return false

            outputStream.use { output ->
                tempZipFile.inputStream().use { input ->
                    input.copyTo(output)
                }
            }

            true
        } catch (e: IOException) {
            Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
            false
        } finally {
            tempZipFile.delete() // 임시 파일 삭제
        }
    }

    /**
     * ZIP 파일을 복원
     * @param context 애플리케이션 컨텍스트
     * @param backupUri 복원할 ZIP 파일의 URI
     * @return 성공 시 true, 실패 시 false
     */
    suspend fun restoreBackupFromZip(
        context: Context,
        backupUri: Uri
    ): Boolean {
        return try {
            // The name is fixed, so each restore overwrites the previous temporary copy.
            val tempZipFile = File(context.cacheDir, "temp_backup.zip")

            // 외부 저장소에서 ZIP 파일을 내부 임시 파일로 복사
            context.contentResolver.openInputStream(backupUri)?.use { input ->
                tempZipFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            } ?: return false

            // ZIP 파일 압축 해제 (백그라운드 스레드에서 실행)
            withContext(Dispatchers.IO) {
                val zipFile = ZipFile(tempZipFile)
                val restoreDir = context.filesDir
                val restorePath = restoreDir.canonicalPath
                // Every header is checked first, so a single bad entry leaves filesDir untouched.
                zipFile.fileHeaders.forEach { header ->
                    val targetPath = File(restoreDir, header.fileName).canonicalPath
                    // Canonical paths resolve ".." and links, so an entry escaping filesDir aborts
                    // the restore before extractAll writes anything.
                    if (targetPath != restorePath && !targetPath.startsWith(restorePath + File.separator)) {
                        // This is caught below like any other failure, and the method returns
                        // false.
                        throw ZipException("Invalid entry: ${header.fileName}")
                    }
                }
                zipFile.extractAll(restoreDir.absolutePath) // 복원할 폴더 경로
            }

            tempZipFile.delete() // 임시 파일 삭제
            true
        } catch (e: Exception) {
            Logger.error(TAG, context.getString(R.string.log_exception_occurred, e.message))
            false
        }
    }
}
