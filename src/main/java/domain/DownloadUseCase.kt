/*
 * Has no members; the App factory gives each DetailViewModel a new one.
 */
package domain

class DownloadUseCase
