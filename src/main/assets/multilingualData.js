{
 "agree": {
  "ko": "동의",
  "en": "Agree"
 },
 "alertMenuTitle": {
  "ko": "오늘의 식단",
  "en": "Today's Menu"
 },
 "alertNo": {
  "ko": "아니오",
  "en": "No"
 },
 "alertYes": {
  "ko": "예",
  "en": "Yes"
 },
 "changePass": {
  "ko": "비밀번호 변경",
  "en": "Change password"
 },
 "chineseRestaurant": {
  "ko": "중식당",
  "en": "Chinese Restaurant"
 },
 "confAlarm": {
  "ko": "알림 설정",
  "en": "Notification settings"
 },
 "confPass": {
  "ko": "비밀번호 설정",
  "en": "Password settings"
 },
 "confPassFooterMsg": {
  "ko": "비밀번호를 잊어버린 경우 앱을 다시 설치해야 합니다.",
  "en": "If you forget your password, you will need to reinstall the app."
 },
 "confPassHeaderMsg": {
  "ko": "비밀번호 잠금을 사용하면 앱을 열 때 비밀번호를 입력해야 합니다.",
  "en": "With password lock on, you must enter your password to open the app."
 },
 "confPush": {
  "ko": "푸시 알림 설정",
  "en": "Push notifications"
 },
 "confPushDetail": {
  "ko": "푸시 알림 상세 설정",
  "en": "Push notification details"
 },
 "confPushHeaderMsg": {
  "ko": "%1$s님은 %2$s에 푸시 알림 수신에 동의하셨습니다.",
  "en": "%1$s agreed to receive push notifications on %2$s."
 },
 "confPushHeaderMsg_Android": {
  "ko": "학교 소식과 공지를 푸시 알림으로 받으시겠습니까? 설정에서 언제든지 변경할 수 있습니다.",
  "en": "Would you like to receive campus news and notices as push notifications? You can change this at any time in Settings."
 },
 "confSMS": {
  "ko": "SMS 인증 설정",
  "en": "SMS verification"
 },
 "config": {
  "ko": "설정",
  "en": "Settings"
 },
 "curVersion": {
  "ko": "현재 버전 %s",
  "en": "Current version %s"
 },
 "dateType": {
  "ko": "yyyy년 MM월 dd일",
  "en": "MMM dd, yyyy"
 },
 "disagree": {
  "ko": "동의 안 함",
  "en": "Disagree"
 },
 "downloadTitle": {
  "ko": "다운로드를 시작합니다.",
  "en": "Download started."
 },
 "employeeId": {
  "ko": "모바일 교직원증",
  "en": "Mobile Staff ID"
 },
 "employeeRestaurant": {
  "ko": "교직원식당",
  "en": "Staff Cafeteria"
 },
 "enterNewPass": {
  "ko": "새 비밀번호 4자리를 입력하세요.",
  "en": "Enter a new 4-digit password."
 },
 "enterPass": {
  "ko": "비밀번호 입력",
  "en": "Enter password"
 },
 "enterPassMsg": {
  "ko": "비밀번호 4자리를 입력하세요.",
  "en": "Enter your 4-digit password."
 },
 "enterPassOnceMore": {
  "ko": "비밀번호를 한 번 더 입력하세요.",
  "en": "Enter the password once more."
 },
 "erica": {
  "ko": "ERICA",
  "en": "ERICA"
 },
 "ericaCampus": {
  "ko": "ERICA 캠퍼스",
  "en": "ERICA Campus"
 },
 "exitMsg": {
  "ko": "앱을 종료하시겠습니까?",
  "en": "Do you want to exit the app?"
 },
 "foodCourt": {
  "ko": "푸드코트",
  "en": "Food Court"
 },
 "foundationEducationCenter": {
  "ko": "창업보육센터",
  "en": "Business Incubation Center"
 },
 "guestRoomRestaurant": {
  "ko": "사랑방",
  "en": "Guest Room Restaurant"
 },
 "haengwonPark": {
  "ko": "행원파크",
  "en": "Haengwon Park"
 },
 "home": {
  "ko": "홈",
  "en": "Home"
 },
 "ideaTalentedRestaurant": {
  "ko": "창의인재원식당",
  "en": "Creative Talent Hall Restaurant"
 },
 "logOut": {
  "ko": "로그아웃",
  "en": "Log out"
 },
 "loginUser": {
  "ko": "로그인 사용자",
  "en": "Signed-in user"
 },
 "mobileId": {
  "ko": "모바일ID",
  "en": "Mobile ID"
 },
 "movePrev": {
  "ko": "이전으로",
  "en": "Back"
 },
 "msgAlarmSubTitle": {
  "ko": "새 메시지가 오면 알림을 받습니다.",
  "en": "Get notified when a new message arrives."
 },
 "msgNotice": {
  "ko": "메시지 알림",
  "en": "Message notifications"
 },
 "myPage": {
  "ko": "마이페이지",
  "en": "My Page"
 },
 "newEmployeeRestaurant": {
  "ko": "신교직원식당",
  "en": "New Staff Cafeteria"
 },
 "newStudentRestaurant": {
  "ko": "신학생식당",
  "en": "New Student Cafeteria"
 },
 "noticeUpdateMsg": {
  "ko": "새 버전이 있습니다. 지금 업데이트하시겠습니까?",
  "en": "A new version is available. Update now?"
 },
 "passLock": {
  "ko": "비밀번호 잠금",
  "en": "Password lock"
 },
 "popupMsgNotice": {
  "ko": "팝업 알림",
  "en": "Pop-up notifications"
 },
 "popupMsgNoticeSubTitle": {
  "ko": "알림을 받으면 화면에 팝업으로 표시합니다.",
  "en": "Show a pop-up on screen when a notification arrives."
 },
 "reEnterNewPass": {
  "ko": "새 비밀번호를 한 번 더 입력하세요.",
  "en": "Enter the new password once more."
 },
 "reEnterPassMsg": {
  "ko": "비밀번호가 일치하지 않습니다. 다시 입력하세요.",
  "en": "The password does not match. Please try again."
 },
 "reEnterPassTime": {
  "ko": "%s초 후에 다시 입력할 수 있습니다.",
  "en": "You can try again in %s seconds."
 },
 "requiredLoginMsg": {
  "ko": "로그인이 필요합니다. 앱에서 로그인해 주세요.",
  "en": "Login required. Please sign in in the app."
 },
 "requiredUpdateMsg": {
  "ko": "정보를 새로 고치려면 눌러 주세요.",
  "en": "Tap to refresh."
 },
 "secLivinghallRestaurant": {
  "ko": "제2생활관식당",
  "en": "2nd Residence Hall Cafeteria"
 },
 "selectInitView": {
  "ko": "초기 화면 선택",
  "en": "Start screen"
 },
 "seoul": {
  "ko": "서울",
  "en": "Seoul"
 },
 "seoulCampus": {
  "ko": "서울 캠퍼스",
  "en": "Seoul Campus"
 },
 "serviceHostName": {
  "ko": "캠퍼스 모바일",
  "en": "Campus Mobile"
 },
 "soundNotice": {
  "ko": "소리 알림",
  "en": "Sound"
 },
 "stateOff": {
  "ko": "사용 안 함",
  "en": "Off"
 },
 "stateOn": {
  "ko": "사용",
  "en": "On"
 },
 "studentHome": {
  "ko": "학생 홈",
  "en": "Student Home"
 },
 "studentId": {
  "ko": "모바일 학생증",
  "en": "Mobile Student ID"
 },
 "studentRestaurant": {
  "ko": "학생식당",
  "en": "Student Cafeteria"
 },
 "univName": {
  "ko": "캠퍼스 대학교",
  "en": "Campus University"
 },
 "vibrationNotice": {
  "ko": "진동 알림",
  "en": "Vibration"
 },
 "widgetRestaurantAlert": {
  "ko": "식당은 최대 3개까지 선택할 수 있습니다.",
  "en": "You can select up to 3 restaurants."
 },
 "wrongPassMsg": {
  "ko": "비밀번호가 일치하지 않습니다.",
  "en": "The passwords do not match."
 }
}
