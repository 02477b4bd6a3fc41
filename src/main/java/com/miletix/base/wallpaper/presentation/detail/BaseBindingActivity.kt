/*
 * Base activity that inflates its subclass's view binding in onCreate and shows its root; binding
 * is unset until then.
 */
package com.miletix.base.wallpaper.presentation.detail

import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import com.miletix.base.wallpaper.App

abstract class BaseBindingActivity<B : ViewBinding>(private val inflate: (LayoutInflater) -> B) : AppCompatActivity() {
    lateinit var binding: B

    /**
     * Lets viewModels() in subclasses build their view models with the App factory without passing
     * it.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = (application as App).viewModelFactory

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflate(layoutInflater)
        setContentView(binding.root)
    }
}
