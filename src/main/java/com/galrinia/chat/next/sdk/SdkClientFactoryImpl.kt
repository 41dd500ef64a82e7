/*
 * Connects the Rust SDK client builder to the app's own delegate types. build keys a SQLite store
 * under one directory, routes session loads to sessionLoader and saved sessions and auth errors to
 * delegate, then wraps the client in SdkClientHandleImpl. build and deleteStore both work on the
 * directory from storeRoot.
 */
package com.galrinia.chat.next.sdk

import android.content.Context
import java.io.File
import org.matrix.rustcomponents.sdk.ClientBuilder
import org.matrix.rustcomponents.sdk.ClientDelegate
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.ClientSessionDelegate
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.SqliteStoreBuilder
import uniffi.matrix_sdk_common.BackgroundTaskFailureReason

/**
 * Builds clients against one shared on-disk store, by default under the app's
 * no-backup files dir.
 */
class SdkClientFactoryImpl(
    private val context: Context,
    private val storeRoot: () -> File = { File(context.noBackupFilesDir, "matrix") },
) : SdkClientFactory {

    // Calls storeRoot on each use and creates the directory tree, so build still finds a directory
    // after deleteStore has removed it.
    private fun storeDir(): File = storeRoot().also { it.mkdirs() }

    override suspend fun build(
        storeKey: ByteArray,
        delegate: SdkClientDelegate,
        sessionLoader: (userId: String) -> Session?,
    ): SdkClientHandle {
        // The state and cache paths sit side by side under one root, so deleting the root clears
        // both.
        val builder = SqliteStoreBuilder(
            File(storeDir(), "session-state").absolutePath,
            File(storeDir(), "session-cache").absolutePath,
        )
            .key(storeKey)
            .systemIsMemoryConstrained()

        val client = ClientBuilder()
            .homeserverUrl(HOMESERVER)
            .sqliteStore(builder)
            .setSessionDelegate(object : ClientSessionDelegate {
                // A null from sessionLoader becomes a ClientException, so the SDK gets an error
                // when no session is stored for userId.
                override fun retrieveSessionFromKeychain(userId: String): Session =
                    sessionLoader(userId)
                        ?: throw ClientException.Generic("no persisted session for $userId", "")

                override fun saveSessionInKeychain(session: Session) {
                    delegate.onSessionRefresh(session)
                }
            })
            .systemIsMemoryConstrained()
            .userAgent(USER_AGENT)
            .build()

        client.setDelegate(object : ClientDelegate {
            override fun didReceiveAuthError(isSoftLogout: Boolean) {
                delegate.onAuthError(isSoftLogout)
            }
            // Background task failures are dropped, and only auth errors reach delegate.
            override fun onBackgroundTaskErrorReport(
                taskName: String,
                reason: BackgroundTaskFailureReason,
            ) = Unit
        })

        return SdkClientHandleImpl(client)
    }

    // The directory is recreated just before deletion, so false means the recursive delete failed.
    override fun deleteStore(): Boolean = storeDir().deleteRecursively()

    private companion object {
        const val HOMESERVER = "https://api.chatvendor.example"
        const val USER_AGENT = "SampleChatApp/8.04 (android-next)"
    }
}
