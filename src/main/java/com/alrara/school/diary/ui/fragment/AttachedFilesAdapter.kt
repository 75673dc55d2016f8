/*
 * Lists a comment's attached files, one row each with the file's name, its size and an open
 * button. A tap downloads the file with the system DownloadManager when write access to external
 * storage is granted; otherwise it only asks for that permission. The user's cookies go with the
 * request only when the link's host matches eduTatarUrl's host.
 */
package com.alrara.school.diary.ui.fragment

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import com.alrara.school.diary.R
import com.alrara.school.diary.data.AttachedFile
import com.alrara.school.diary.eduTatarUrl
import com.alrara.school.diary.user.User

class AttachedFilesAdapter(
    val files: List<AttachedFile>,
    val context: Context,
    val fragmentManager: FragmentManager,
    val user: User,
    val activity: Activity
) :
    RecyclerView.Adapter<AttachedFilesAdapter.AttachedFileViewHolder>() {

    class AttachedFileViewHolder(val root: View) : RecyclerView.ViewHolder(root) {
        val name: AppCompatTextView = root.findViewById(R.id.attached_file_name)
        val size: AppCompatTextView = root.findViewById(R.id.attached_file_size)
        val openButton: AppCompatImageButton = root.findViewById(R.id.attached_file_open)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int):  AttachedFileViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val itemView = layoutInflater.inflate(R.layout.attached_file_item, parent, false)
        return AttachedFileViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(holder: AttachedFileViewHolder, position: Int) {
        val file = files[position]
        // A blank name falls back to the raw link, so the row is never left without a label.
        holder.name.text = file.name.ifBlank { file.link }
        holder.size.text = file.size

        holder.openButton.setOnClickListener {
            // The download starts only on a tap made after the permission is granted; the tap that
            // triggers the request downloads nothing.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // Fails with a NullPointerException if the platform returns no DownloadManager.
                val manager = context.getSystemService(DownloadManager::class.java)!!
                val request = DownloadManager.Request(Uri.parse(files[position].link))
                // The session goes only to the site itself, not to a file linked on another host.
                if (Uri.parse(files[position].link).host == eduTatarUrl.host) request.addRequestHeader("Cookie", user.cookies)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // With a blank name no destination is set, so DownloadManager's default location
                // and file name are used.
                if (files[position].name.isNotBlank()) {
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, files[position].name)
                }
                // enqueue returns at once and the download runs in the system service; completion
                // shows as a notification, not in this adapter.
                manager.enqueue(request)
            } else {
                // Request code 0 is passed; the result is not handled in this adapter.
                ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 0)
            }
        }
    }
}
