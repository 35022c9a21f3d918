// login page bundle (placeholder served by the gateway stand-in; the Weex stand-in runs no JS)
// courier/build/view/courier/login.js
define('login', function () { return { page: 'login' }; });
