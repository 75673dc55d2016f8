/*
 * Drives a RecyclerView that shows one row per user and a final row for adding a user. At
 * construction each User is wrapped in a UserItem that holds whether its row is expanded. Binding
 * reads that flag to rotate the arrow and show or hide the username, password, copy, show and
 * delete controls. Taps are passed to nullable listener properties that the owner assigns. Drag
 * moves reorder both lists in step and then save through diaryStorage.
 */
package com.alrara.school.diary.ui.adapter

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.Toast

import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.alrara.school.diary.R
import com.alrara.school.diary.user.User
import com.alrara.school.diary.util.getThemeBackgroundColor
import com.alrara.school.diary.globalContext
import com.alrara.school.diary.diaryStorage
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

import java.util.Collections

/**
 * Backs a list of user rows followed by a single trailing "add user" row, so adapter positions
 * 0..userItems.size-1 map directly onto userItems indexes.
 */
class UsersAdapter(
    val users: MutableList<User>,
    val currentUser: User
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each callback is called with ?.invoke, so a listener left null makes its tap do nothing.
     */
    var userClickListener: ((User) -> Unit)? = null
    var userDeleteClickListener: ((User) -> Unit)? = null
    var addUserClickListener: (() -> Unit)? = null

    /**
     * The expanded state lives in this wrapper, not in the view holder, so it survives recycling
     * and each bind can restore it.
     */
    class UserItem (val user: User, var expanded: Boolean = false)

    /**
     * Filled once in init in the same order as users, and indexed by adapter position in
     * onBindViewHolder.
     */
    val userItems = mutableListOf<UserItem>()

    init {
        users.forEach { userItems.add(UserItem(it)) }
    }

    fun removeUser(user: User) {
        // If no item's user equals the argument, index is -1 and nothing is removed or notified.
        val index = userItems.indexOfFirst { it.user == user }
        if (index != -1) {
            userItems.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    class UserViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val icon: AppCompatImageView = view.findViewById(R.id.userIcon)
        val userText: MaterialTextView = view.findViewById(R.id.userText)
        val deleteButton: MaterialButton = view.findViewById(R.id.deleteUserButton)
        val expandButton: AppCompatImageButton = view.findViewById(R.id.expandButton)
        val usernameLabel: MaterialTextView = view.findViewById(R.id.usernameLabel)
        val passwordLabel: MaterialTextView = view.findViewById(R.id.passwordLabel)
        val usernameText: MaterialTextView = view.findViewById(R.id.usernameText)
        val passwordText: MaterialTextView = view.findViewById(R.id.passwordText)
        val usernameCopyButton: AppCompatImageButton = view.findViewById(R.id.usernameCopyButton)
        val passwordCopyButton: AppCompatImageButton = view.findViewById(R.id.passwordCopyButton)
        val showPasswordButton: AppCompatImageButton = view.findViewById(R.id.passwordShowButton)

        // Save original background drawable to restore it later
        val originalBackgroundDrawable: Drawable? = view.background
    }

    class AddUserViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

    }

    /**
     * Only ITEM_TYPE_ADD_USER gets the add layout; every other view type, ITEM_TYPE_USER included,
     * gets the user row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            ITEM_TYPE_ADD_USER -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.add_user_item, parent, false)
                AddUserViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.user_item, parent, false)
                UserViewHolder(view)
            }
        }
    }

    /**
     * With three users this returns 4: positions 0 to 2 are users and 3 is the add row. An empty
     * list still yields the add row alone.
     */
    override fun getItemCount() = userItems.size + 1 // +1 for add button

    override fun getItemViewType(position: Int): Int {
        // The last position is always the add row, which is why userItems[position] below never goes
        // out of range.
        return if (position == itemCount - 1) ITEM_TYPE_ADD_USER else ITEM_TYPE_USER
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            ITEM_TYPE_USER -> {
                val userItem = userItems[position]
                val user = userItem.user
                (holder as UserViewHolder).expandButton.rotation = if (userItem.expanded) 180f else 0f
                // A tap flips the flag and asks for a rebind so visibility is worked out again,
                // then spins the arrow from 0 to 180 when opening or from 180 to 0 when closing.
                // The position is found with indexOf at tap time, so it is still right after the
                // row has moved.
                holder.expandButton.setOnClickListener {
                    userItem.expanded = !userItem.expanded
                    notifyItemChanged(userItems.indexOf(userItem))
                    val rotateAnimation = if (userItem.expanded) {
                        RotateAnimation(
                            0f, 180f, Animation.RELATIVE_TO_SELF,
                            0.5f, Animation.RELATIVE_TO_SELF, 0.5f
                        )
                    } else {
                        RotateAnimation(
                            180f, 0f, Animation.RELATIVE_TO_SELF,
                            0.5f, Animation.RELATIVE_TO_SELF, 0.5f
                        )
                    }
                    // fillAfter together with isFillEnabled keeps the arrow at its end angle after
                    // the 400 ms spin, instead of letting it jump back.
                    rotateAnimation.fillAfter = true
                    rotateAnimation.isFillEnabled = true
                    rotateAnimation.startOffset = 0
                    rotateAnimation.duration = 400
                    (holder as UserViewHolder).expandButton.startAnimation(rotateAnimation)
                }
                // Expanded rows show all eight detail views and fill in the username and password
                // text. Collapsed rows set them to GONE, so they take no space. Their text is only
                // written while expanded.
                if (userItem.expanded) {
                    holder.deleteButton.visibility = View.VISIBLE
                    holder.usernameLabel.visibility = View.VISIBLE
                    holder.passwordLabel.visibility = View.VISIBLE
                    holder.usernameText.visibility = View.VISIBLE
                    holder.passwordText.visibility = View.VISIBLE
                    holder.usernameCopyButton.visibility = View.VISIBLE
                    holder.passwordCopyButton.visibility = View.VISIBLE
                    holder.showPasswordButton.visibility = View.VISIBLE
                    holder.usernameText.text = user.username
                    holder.passwordText.text = user.password
                } else {
                    holder.deleteButton.visibility = View.GONE
                    holder.usernameLabel.visibility = View.GONE
                    holder.passwordLabel.visibility = View.GONE
                    holder.usernameText.visibility = View.GONE
                    holder.passwordText.visibility = View.GONE
                    holder.usernameCopyButton.visibility = View.GONE
                    holder.passwordCopyButton.visibility = View.GONE
                    holder.showPasswordButton.visibility = View.GONE
                }
                holder.usernameCopyButton.setOnClickListener {
                    // The clipboard service comes from the row's context, and the !! throws if it
                    // is missing. The toast uses globalContext instead.
                    val clipboardManager = ContextCompat.getSystemService(holder.view.context, ClipboardManager::class.java)
                    val clipData = ClipData.newPlainText("username", user.username)
                    clipboardManager!!.setPrimaryClip(clipData)
                    Toast.makeText(globalContext, "Скопировано", Toast.LENGTH_SHORT).show()
                }
                holder.passwordCopyButton.setOnClickListener {
                    val clipboardManager = ContextCompat.getSystemService(holder.view.context, ClipboardManager::class.java)
                    // Same as the username copy above, but with the password under the label
                    // "password".
                    val clipData = ClipData.newPlainText("password", user.password)
                    clipboardManager!!.setPrimaryClip(clipData)
                    Toast.makeText(globalContext, "Скопировано", Toast.LENGTH_SHORT).show()
                }
                holder.showPasswordButton.setOnClickListener {
                    val textView = holder.passwordText
                    // Switches passwordText.inputType between 129 and 145. Any value other than
                    // 129 falls into the else branch and becomes 129.
                    if (textView.inputType == 129) {
                        textView.inputType = 145
                    } else {
                        textView.inputType = 129
                    }
                }
                holder.userText.text = user.name

                // Highlight current user
                if (user == currentUser) {
                    // The background is set on every bind, in both branches, because a recycled
                    // holder may still carry another row's highlight.
                    holder.view.setBackgroundColor(getThemeBackgroundColor(holder.view.context))
                } else {
                    holder.view.background = holder.originalBackgroundDrawable
                }

                // The icon and the name text both forward to userClickListener with this row's
                // user.
                holder.icon.setOnClickListener {
                    userClickListener?.invoke(user)
                }

                holder.userText.setOnClickListener {
                    userClickListener?.invoke(user)
                }

                // Only reachable while expanded, since the delete button is GONE otherwise.
                holder.deleteButton.setOnClickListener {
                    userDeleteClickListener?.invoke(user)
                }
            }
            ITEM_TYPE_ADD_USER -> {
                (holder as AddUserViewHolder).view.setOnClickListener {
                    addUserClickListener?.invoke()
                }
            }
        }
    }

    /**
     * Moves one item with a chain of neighbour swaps, done on userItems and users together. From 1
     * to 3 swaps (1,2) then (2,3): the moved item ends at 3 and the old items at 2 and 3 shift to
     * 1 and 2. From 3 to 1 swaps (3,2) then (2,1). Equal positions swap nothing but still notify
     * and save.
     */
    fun onItemMove(fromPosition: Int, toPosition: Int) {
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(userItems, i, i + 1)
                Collections.swap(users, i, i + 1)
            }
        } else {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(userItems, i, i - 1)
                Collections.swap(users, i, i - 1)
            }
        }
        // One notifyItemMoved covers the whole chain of swaps, because the rows in between only
        // shift by one.
        notifyItemMoved(fromPosition, toPosition)
        // Storage is saved on every call.
        diaryStorage.save()
    }
}

/**
 * getItemViewType returns one of these, and onCreateViewHolder checks only for the add type.
 */
const val ITEM_TYPE_ADD_USER = 1
const val ITEM_TYPE_USER = 0
